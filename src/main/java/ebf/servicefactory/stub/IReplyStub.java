/*
 * Request-reply calls by operation name, either typed through a response class or as raw strings.
 */
package ebf.servicefactory.stub;

public interface IReplyStub {
	<TResponse> TResponse send(String operationName, Object request, Class<TResponse> clazz) throws Exception;
	
	String send(String operationName, String request) throws Exception;
}
