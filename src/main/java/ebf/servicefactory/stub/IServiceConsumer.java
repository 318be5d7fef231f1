/*
 * Contract for a registry client that tracks a service's addresses and its connection state, with
 * getUrls refreshing the addresses.
 */
package ebf.servicefactory.stub;

import ebf.servicefactory.stub.models.ServerState;

public interface IServiceConsumer {
	ServerState getState();
	String getRegistry();
	String getServiceName();
	void setRegistry(String url);
	void setServiceName(String serviceName);
	void getUrls(String serviceName);
	void getUrls();
}
