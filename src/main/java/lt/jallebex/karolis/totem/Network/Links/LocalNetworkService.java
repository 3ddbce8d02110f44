/*
 * Provides an in-process packet bus. Each Endpoint from createEndpoint is a NetworkLink whose send
 * hands the packet straight to the receivers of every other endpoint of the same service.
 * terminateService detaches all receivers and forgets the endpoints.
 */
package lt.jallebex.karolis.totem.Network.Links;

import java.util.ArrayList;
import java.util.List;

import lt.jallebex.karolis.totem.Network.CanPacket;
import lt.jallebex.karolis.totem.Network.NetworkLink;
import lt.jallebex.karolis.totem.Network.NetworkLinkReceiver;

public class LocalNetworkService {
    private List<Endpoint> endpoints;

    public LocalNetworkService()
    {
        endpoints = new ArrayList<Endpoint>();
    }

    public Endpoint createEndpoint()
    {
        Endpoint endpoint = new Endpoint();
        endpoints.add(endpoint);
        return endpoint;
    }

    public void terminateService()
    {
        for (Endpoint endpoint : endpoints)
        {
            endpoint.receiver = null;
        }
        endpoints.clear();
    }

    public class Endpoint implements NetworkLink
    {
        private NetworkLinkReceiver receiver;

        /**
         * The constructor is package-private, so endpoints come from createEndpoint, which also
         * adds them to the list that send iterates.
         */
        Endpoint()
        {
            receiver = null;
        }

        @Override
        public void send(CanPacket packet, boolean keep) {
            if(packet == null)
                return;

            // The sender never receives its own packet, and keep is not used. A receiver must
            // not call createEndpoint or terminateService here, or ArrayList iteration throws
            // ConcurrentModificationException.
            for (Endpoint endpoint : endpoints)
            {
                if(endpoint != this && endpoint.receiver != null)
                    endpoint.receiver.onNetworkLinkReceive(packet);
            }
        }

        @Override
        public void registerReceiver(NetworkLinkReceiver receiver) {
            // Each endpoint holds one receiver, and a later call replaces the previous one. Until
            // this is called the endpoint only sends, and is skipped as a target.
            this.receiver = receiver;
        }
    }
}
