package com.braterio.logfaces.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import lombok.SneakyThrows;

/**
 *  Holds hostname/port pair that uniquely identifies the logFaces instance.
 *
 * <p>It also stores address type as whether it is a clear or a SSL address.</p>
 */
public class NodeAddress
{
	final String host;
	final int port;
	final boolean secure;
	private InetSocketAddress socketAddress = null;

    public NodeAddress()
	{
		// Defaults to localhost:8050, not secure.
		this(getDefaultHost(), getDefaultPort(), false);
	}

    /**
     * It expects the <code>String</code> as <code>host:port</code> pair.
     * 
     * @param p_hostPortPair
     *            String of <code>host:port</code> pair.
     * @param secure true if this instance talks cyphered sessions
     */
    public NodeAddress(String p_hostPortPair, boolean secure)
    {
        // The text splits at the first ':', e.g. "host.example:8050" gives host "host.example" and
        // port 8050. A missing or non-numeric port throws NumberFormatException, and the port text
        // is not trimmed.
        int n = p_hostPortPair.indexOf(":");

        if (n < 0)
            throw new IllegalArgumentException("expecting : seprated host port pair");

        this.port = Integer.parseInt(p_hostPortPair.substring(n + 1));
        this.host = p_hostPortPair.substring(0, n).trim();

        try
        {
            // Only the first resolved address is kept. If the host is unknown, socketAddress stays
            // null and matchesHost() returns false.
            socketAddress = new InetSocketAddress(resolveAddresses(this.host)[0], this.port);
        }
        catch (UnknownHostException e)
        {
        }
        this.secure = secure;
    }

    /**
     * Construct a server address using port number and host name. The host name parameter may
     * have port specified in string, like: <code>host.example:8050</code>.
     * If the host parameter is null or blank then the constructor resorts to default host.
     * @param host host name
     * @param port default port number
     * @param secure true if this instance talks cyphered sessions
     */
	public NodeAddress(String host, int port, boolean secure)
	{
		String shost = host == null ? getDefaultHost() : host.trim();
		
		// A null or blank host falls back to the default host.
		if (shost.length() == 0)
			shost = getDefaultHost();
		
		int sep = shost.indexOf(":");
		
		// A ':' at index 0 is not read as a port separator.
		if (sep > 0) // we have port number into host string:
		{
			// An embedded port is accepted only when the port argument equals the default.
			// ("h:9000", 8050) gives h:9000; ("h:9000", 9001) throws.
			if (port != getDefaultPort()) // port number in the both places
			{
				throw new IllegalArgumentException("can't specify port in construct and via host");
			}
			
			port = Integer.parseInt(shost.substring(sep + 1));
			shost = shost.substring(0, sep).trim();
		}
		
		this.host = shost;
		this.port = port;
		this.secure = secure;
		
		try
		{
			socketAddress = new InetSocketAddress(resolveAddresses(this.host)[0], this.port);
		}
		catch (UnknownHostException e)
		{
		}
	}

    public NodeAddress(InetAddress p_ipAddress)
    {
        this(new InetSocketAddress(p_ipAddress, getDefaultPort()), false);
    }

    public NodeAddress(InetAddress p_ipAddress, int p_port)
    {
        this(new InetSocketAddress(p_ipAddress, p_port), false);
    }

    public NodeAddress(InetSocketAddress p_SocketAddress, boolean secure)
    {
        this.socketAddress = p_SocketAddress;
        // getHostName may do a reverse lookup when the address has no name.
        this.host = socketAddress.getHostName();
        this.port = socketAddress.getPort();
        this.secure = secure;
    }

    @SneakyThrows
    public boolean matchesHost(String p_hostname)
    {
        if (socketAddress == null)
            return false;

        // An unresolvable name throws UnknownHostException out of this method instead of returning
        // false.
        InetAddress[] allAddresses = resolveAddresses(p_hostname);

        for (InetAddress ipAddr : allAddresses)
        {
            // True if the argument is this address's IP text, or if any resolved address
            // reverse-maps to host.
            if (socketAddress.getAddress().getHostAddress().equals(p_hostname) || host.equals(ipAddr.getHostName()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if this client points to the local host.
     * @return true if the host is the local one
     */
    public boolean isLocal()
    {
    	try
    	{
    		// Only the host text is compared; the host itself is never resolved.
    		if (host.equals("localhost") || host.equals("127.0.0.1"))
    			return true;
    		
    		InetAddress me = InetAddress.getLocalHost();
    		if (host.equals(me.getHostName()))
    			return true;
    		if (host.equals(me.getHostAddress()))
    			return true;
    		
    		return false;
    	}
    	catch (UnknownHostException e)
    	{
    		return false;
    	}
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof NodeAddress)
		{
			NodeAddress hp = (NodeAddress) obj;
			return hp.port == port && hp.host.equals(host) && hp.secure == secure;
		}
		return false;
    }

    @Override
    public int hashCode()
    {
        return host.hashCode() + port + (secure ? 1 : 0);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public InetSocketAddress getSocketAddress()
    {
        return socketAddress;
    }

    @Override
    public String toString()
    {
        // The secure flag is omitted, so unequal addresses can print alike.
        return host + ":" + port;
    }

    private static InetAddress[] resolveAddresses(String p_host) throws UnknownHostException
    {
		// "localhost" in any case maps to the machine's own address rather than loopback.
		if (p_host.toLowerCase().equals("localhost")) //$NON-NLS-1$
			return new InetAddress[]
			{ InetAddress.getLocalHost() }; // map to something meaningful

        return InetAddress.getAllByName(p_host);
    }

	public static String getDefaultHost()
	{
		return "localhost";
	}

	public static int getDefaultPort()
	{
		return 8050;
	}

	public boolean isSecure()
	{
		return secure;
	}

	
}
