/*
 * Full stub contract: the reply calls plus settings for the target address, registry, service
 * name, request headers and credential. Reading the base URI can throw when no address can be
 * resolved.
 */
package ebf.servicefactory.stub;

import ebf.servicefactory.stub.models.Credential;

import java.util.HashMap;

public interface IServiceStub extends IReplyStub, IRestStub {
	
	String getBaseUri() throws Exception;
	String getRegistry();
	String getServiceName();
	HashMap<String, String> getHeader();
	Credential getCredential();
	void setBaseUri(String baseUri);
	void setRegistry(String registry);
	void setServiceName(String serviceName);
	void setHeader(HashMap<String, String> header);
	void setCredential(Credential credential);
}
