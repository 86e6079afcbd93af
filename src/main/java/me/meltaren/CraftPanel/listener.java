package me.meltaren.CraftPanel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Escuta as mensagens recebidas pelo socket
 */

public class listener implements Runnable
{
    @Override
    public void run()
    {
	/*
	 * Define a porta que será usada para escuta
	 */
	int port = CraftPanel.portaServer;
	ServerSocket listenSock = null;
	Socket sock = null;
	String[] comando = null;
	
	try
	{
	    listenSock = new ServerSocket(port);
	    while (true)
	    {
		sock = listenSock.accept();
		BufferedReader br = new BufferedReader(
			new InputStreamReader(sock.getInputStream()));
		BufferedWriter bw = new BufferedWriter(
			new OutputStreamWriter(sock.getOutputStream()));
		
		String line = "";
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
		    
		    if (line.contains("<pass>"))
			splittedLine = line.split("<pass>");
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
		    if (containsPassword && key.equals(splittedLine[0]))
		    {
			
			/*
			 * Divide o evento e o argumento
			 */
			boolean containsValid = true;
			if (splittedLine[1].contains("<type>"))
			{
			    comando = splittedLine[1].split("<type>");
			} else
			{
			    containsValid = false;
			}
			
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
	    }
	} catch (IOException ex)
	{
	    /*
	     * Mostra o erro
	     */
	    ex.printStackTrace();
	}
    }
    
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
	String[] minhaArray = null;
	if (type.equals("command"))
	{
	    /*
	     * Console remoto (normal minecraft)
	     */
	    ConsoleCommandSender ccs = CraftPanel.server.getConsoleSender();
	    
	    if (!CraftPanel.server.dispatchCommand(ccs, command))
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
		minhaArray = command.split("<player>");
		Player fakePlayer = CraftPanel.server
			.getPlayer(minhaArray[0].trim());
		if (!CraftPanel.server.dispatchCommand(fakePlayer,
			minhaArray[1]))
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
}
