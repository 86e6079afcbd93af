package me.meltaren.CraftPanel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Escuta as mensagens recebidas pelo socket
 */

public class listener implements Runnable
{
    /*
     * Socket de escuta, fechado quando o plugin é desativado
     */
    ServerSocket listenSock = null;
    
    /**
     * Clients are served one at a time: a second connection waits in accept() until the current
     * one ends.
     */
    @Override
    public void run()
    {
	/*
	 * Define a porta que será usada para escuta
	 */
	int port = CraftPanel.portaServer;
	Socket sock = null;
	String[] comando = null;
	
	try
	{
	    // If the port cannot be bound, the outer catch logs it and the listener ends for good.
	    listenSock = new ServerSocket(port);
	    while (true)
	    {
		sock = listenSock.accept();
		try
		{
		BufferedReader br = new BufferedReader(
			new InputStreamReader(sock.getInputStream()));
		BufferedWriter bw = new BufferedWriter(
			new OutputStreamWriter(sock.getOutputStream()));
		
		String line = "";
		// Each line is one request of the form key<pass>type<type>argument, answered with one
		// status line.
		while ((line = br.readLine()) != null)
		{
		    /*
		     * Contém a palavra chave necessária para realizar a
		     * divisão
		     */
		    boolean containsPassword = true;
		    
		    /*
		     * Salva a quebra da senha
		     */
		    String[] splittedLine = null;
		    
		    // The -1 limit keeps trailing empty parts, so "key<pass>" gives two elements instead
		    // of one.
		    if (line.contains("<pass>"))
			splittedLine = line.split("<pass>", -1);
		    else
		    {
			containsPassword = false;
			
		    }
		    
		    /*
		     * Obtem a senha atual
		     */
		    String key = CraftPanel.apiKey; // Setup
						    // KEY
		    /*
		     * Checa se a senha condiz com a chave configurada
		     */
		    if (containsPassword && MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
			    splittedLine[0].getBytes(StandardCharsets.UTF_8)))
		    {
			
			/*
			 * Divide o evento e o argumento
			 */
			boolean containsValid = true;
			if (splittedLine[1].contains("<type>"))
			{
			    comando = splittedLine[1].split("<type>", -1);
			} else
			{
			    containsValid = false;
			}
			
			// A line with a valid key but no <type> gets no reply line at all.
			if (containsValid)
			{
			    /*
			     * Dispara o comando no servidor
			     */
			    int retorno = sendCom(comando[0], comando[1]);
			    
			    /*
			     * Simbolizando que o dado foi recebido
			     */
			    bw.write(retorno + "\n");
			    bw.flush();

			}
		    } else
		    {
			bw.write(0 + "\n");
			bw.flush();
		    }
		}
		/*
		 * Fecha a conexão atual
		 */
		bw.close();
		br.close();
		sock.close();
		} catch (IOException ex)
		{
		    /*
		     * Erro na conexão atual: fecha e espera a próxima
		     */
		    ex.printStackTrace();
		    sock.close();
		}
	    }
	} catch (IOException ex)
	{
	    /*
	     * Mostra o erro, salvo o do socket fechado ao desativar o plugin
	     */
	    if (listenSock == null || !listenSock.isClosed())
		ex.printStackTrace();
	}
    }
    
    /**
     * Returns s without any occurrence of c, e.g. "a-b-c" with '-' gives "abc".
     */
    public static String removeChar(String s, char c)
    {
	
	String r = "";
	
	for (int i = 0; i < s.length(); i++)
	{
	    if (s.charAt(i) != c)
		r += s.charAt(i);
	}
	
	return r;
    }
    
    /**
     * Executa os comandos no servidor
     */
    public int sendCom(String type, String command)
    {
	String[] jogadorEComando = null;
	if (type.equals("command"))
	{
	    /*
	     * Console remoto (normal minecraft)
	     */
	    ConsoleCommandSender ccs = CraftPanel.server.getConsoleSender();
	    
	    if (!dispatch(ccs, command))
	    {
		System.out.println("Command dispatching failed: '" + command
			+ "'");
		return 3;
	    } else
	    {
		return 1;
	    }
	} else if (type.equals("commandplayer"))
	{
	    
	    // for bukkit
	    /*
	     * Jogador fake
	     */
	    try
	    {
		// "Steve<player>say hi" splits to ["Steve", "say hi"]. Without <player>, index 1 throws
		// and the catch returns 3.
		jogadorEComando = command.split("<player>");
		Player fakePlayer = CraftPanel.server
			.getPlayer(jogadorEComando[0].trim());
		if (!dispatch(fakePlayer, jogadorEComando[1]))
		{
		    System.out.println("Command dispatching failed: '" + command
			    + "'");
		    return 3;
		} else
		{
		    return 1;
		}
	    } catch (Exception e)
	    {
		System.out.println("Command dispatching failed: '" + command
			+ "");
		return 3;
	    }
	} else
	{
	    /*
	     * Tipo de comando inválido
	     */
	    return 4;
	}
    }
    
    /**
     * Executa o comando na thread principal do servidor e espera o resultado
     */
    private boolean dispatch(final CommandSender sender, final String command)
    {
	try
	{
	    // Commands must run on the server's main thread. get() blocks this listener until the
	    // command has run, and any error or interrupt is reported as false.
	    return CraftPanel.server.getScheduler().callSyncMethod(Config.plugin,
		    () -> CraftPanel.server.dispatchCommand(sender, command)).get();
	} catch (Exception e)
	{
	    return false;
	}
    }
}
