package com.braterio.logfaces.server.admin.models;

/**
 * A paired node as the connectivity pages show it: its address, whether it is reached over SSL,
 * whether the pair is connected now, and the URL of its admin pages.
 */
public class PairModel
{
    private String host;
    private int port;
    private boolean secure;
    private boolean connected;
    private String adminUrl;

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public void setSecure(boolean secure)
    {
        this.secure = secure;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public String getAdminUrl()
    {
        return adminUrl;
    }

    public void setAdminUrl(String adminUrl)
    {
        this.adminUrl = adminUrl;
    }
}
