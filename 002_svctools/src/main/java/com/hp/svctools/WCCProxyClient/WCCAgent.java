/*
 * Client of a proxy service. Sent service 1300, the proxy replies with the port of an SNMP trap
 * agent, and the client returns an SNMPPrivInterface built for that node and port. A request for a
 * different node is handed to a new WCCAgent for that node on the default port, whose own call
 * then proceeds.
 */
package com.hp.svctools.WCCProxyClient;

import com.hp.svctools.LoggerRegistry;
import com.hp.svctools.util.Networking;

import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * WCCAgent is a client interface class to the WCCProxyService.
 *
 */
public class WCCAgent extends WCCProxyAgent implements WCCServiceNumbers
{
	private static Logger s_logger = LoggerRegistry.getLogger(LoggerRegistry.WCCPROXY);
	
    public WCCAgent(int port, String node)
    {
        super(port, node);
    }
    
    public SNMPPrivInterface getSNMPPrivInterface(String node) throws PrivException
    {
        PckHdr ph = new PckHdr(4, (short)1300, (short)0, 4);
        int agentPort = -1;

        // A null node means this machine's host name.
        if (node == null) {
            node = Networking.getNetworkingInstance().getThisMachineHostName();
        }
        
        // m_node is the node this agent was built for. Only a matching node is served through this
        // connection.
        if(node != null && !m_node.equals(node))
        {
            WCCAgent remoteA=null;
            
            remoteA = new WCCAgent(KDefPort7920, node);
            return remoteA.getSNMPPrivInterface(node);
        }
	    ph.m_ldataLen = 0;
        try
        {        
            super.SendPckHdr(ph);
            agentPort = getAgentPort();            
            // This proxy connection is closed once the port is read; the returned interface is
            // built with a null socket and agentPort.
            m_cs.close();
            // getAgentPort returns -1 when no port arrived, which becomes a PrivException. The
            // catch below turns it and any other failure into a fatal PrivException after closing.
            if (agentPort < 0)
                throw new PrivException("no agent port from " + node, KErrorMsg);
        }
        catch (Exception e)
        {
        	close();
        	e.printStackTrace();
            throw new PrivException(e.toString(), KFatalMsg);
        }

        s_logger.info("connecting to new SNMPPrivInterface on port "+Integer.toString(agentPort));
        String args[] = new String[1];
        args[0] = node;
        return new SNMPPrivInterface(KConsumer, agentPort, null, args);
    }
    
    @Override
    public boolean unitTest(String[] Args)
    {
        main(Args);
        return true;
    }

    /**
     * With "-stop" as the first argument, sends Bye to the proxy. The node comes from the fourth
     * argument when the third is "-ip", otherwise from the local address.
     */
    public static void main(String[] args)
    {
        String node = null;
        if(args!=null && args.length>3 && args[2].equals("-ip"))
        {
            node=args[3];
        }
        try
        {

            if (node==null)
                node = InetAddress.getLocalHost().getHostAddress();
            
            WCCAgent agent = new WCCAgent(KDefPort7920, node);
            if (args!=null && args.length>0 && args[0].equals("-stop"))
            {
                agent.SendBye();
            }
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
    }

}
