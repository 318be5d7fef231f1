/*
 * Base for service stubs that post a serialized request to one address chosen per call. Addresses
 * come from a ZooKeeper consumer that refills the shared urls list, with the comma-separated
 * baseUri as fallback, and a load balancer (RoundRobinLoadBalanceImpl by default) picks among
 * them. Both send methods build base + "/" + operation + getFormat(), post with optional
 * credential headers, and throw on replies starting with a systemData element or key. Subclasses
 * supply serialization and the suffix.
 */
package ebf.servicefactory.stub.impl;

import com.google.gson.Gson;

import ebf.servicefactory.stub.ILoadBalance;
import ebf.servicefactory.stub.IServiceConsumer;
import ebf.servicefactory.stub.IServiceStub;
import ebf.servicefactory.stub.impl.Consumers.ZooKeeperServiceConsumerImpl;
import ebf.servicefactory.stub.impl.loadbalance.RoundRobinLoadBalanceImpl;
import ebf.servicefactory.stub.models.Credential;
import ebf.servicefactory.stub.models.ServerState;
import ebf.servicefactory.stub.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 所有Service Stub Impl需要继承的基类
 *
 */
public abstract class ServiceStubBase implements IServiceStub {
	private static Logger logger = LoggerFactory.getLogger(ServiceStubBase.class);
	
	/**
	 * Raw comma-separated value as set; baseUrls holds its trimmed, deduplicated parts.
	 */
	private String baseUri;
	
	//用于在和zookeeper连接不上的情况下进行容错
	private ArrayList<String> baseUrls = new ArrayList<String>();
	private String registry;
	private String serviceName; 
	/**
	 * When true, send skips the HTTP post.
	 */
	private boolean mock; 
	private String mockDir; 
	
	/**
	 * The same instance is handed to the consumer, whose refreshes land here; reads and writes
	 * take its lock.
	 */
	private ArrayList<String> urls = new ArrayList<String>();
	private Credential credential;
	private HashMap<String, String> header = new HashMap<String, String>();
	private IServiceConsumer consumer;
	private ILoadBalance loadBalance;
	
	private Gson gson = new Gson();
	
	public ServiceStubBase(){
	}
	
	public ServiceStubBase(String baseUri){
		setBaseUri(baseUri);
	}
	
	public ServiceStubBase(String registry, String serviceName){
		this.registry = registry;
		this.serviceName = serviceName;
	}
	public ServiceStubBase(String registry, String serviceName, String baseUri){
		this.registry = registry;
		this.serviceName = serviceName;
		setBaseUri(baseUri);
	}

	@Override
	public synchronized String getBaseUri() throws Exception {
		String temp = null;
		if(getConsumer().getState() != ServerState.CONNECTED || (urls.size() == 0 && registry != null && !registry.isEmpty())){
			logger.debug("如果consumer服务器的状态部位connected或urls中count为0，则重新更新url");
			getUrls();
		}
		// The consumer refreshes urls under this same lock.
		synchronized(urls){
			if(urls.size() == 0 && (baseUri == null || baseUri.isEmpty())){
				throw new Exception("urls的size为0， 并且baseUri为空，无法访问后台服务器，请查看配置或者服务器状态");
			}else if(urls.size() == 0 && baseUri != null && !baseUri.isEmpty()){
				this.urls.addAll(baseUrls);
				logger.debug("如果urls的size为0，并且baseUri不为空，则将baseUri添加入urls中");
			}
			if(urls.size() != 0){
				temp = getLoadBalance().selected(urls);
				logger.info("stub选中服务器：" + temp);
			}
		}
		// A balancer result that is null or empty falls back to picking from baseUrls directly.
		if(temp == null || temp.isEmpty()){
			if(baseUri == null || baseUri.isEmpty()){
				throw new Exception("服务 base uri不能为空");
			}
			temp = loadBalance.selected(baseUrls); 
		}
		return temp;
	}

	@Override
	public String getRegistry() {
		return registry;
	}

	@Override
	public String getServiceName() {
		return serviceName;
	}

	@Override
	public HashMap<String, String> getHeader() {
		if(header == null){
			header = new HashMap<String, String>();
		}
		return header;
	}

	@Override
	public Credential getCredential() {
		return credential;
	}
	
	/**
	 * Built once with the registry and service name current at that moment; later setRegistry or
	 * setServiceName calls on the stub do not reach an existing consumer.
	 */
	public IServiceConsumer getConsumer(){
		if(consumer == null){
			consumer = new ZooKeeperServiceConsumerImpl(registry, serviceName, urls);
		}		
		return consumer;
	}
	
	public ILoadBalance getLoadBalance(){
		if(loadBalance == null){
			loadBalance = new RoundRobinLoadBalanceImpl();
		}
		return loadBalance;
	}

	@Override
	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
		if(baseUri != null && !baseUri.isEmpty()){
			String[] urlseq = baseUri.split(",");
			
			for(String url : urlseq){
				String temp = url.trim();
				if(!temp.isEmpty() && !baseUrls.contains(temp)){
					baseUrls.add(temp);
				}
			}
		}
		
	}

	@Override
	public void setRegistry(String registry) {
		this.registry = registry;		
	}

	@Override
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;		
	}

	@Override
	public void setHeader(HashMap<String, String> header) {
		this.header = header;		
	}

	@Override
	public void setCredential(Credential credential) {
		this.credential = credential;		
	}
	
	public void setConsumer(IServiceConsumer consumer) {
		this.consumer = consumer;
	}

	public void setLoadBalance(ILoadBalance loadBalance) {
		this.loadBalance = loadBalance;
	}
	
	private void getUrls() {
		getUrls(serviceName);	
	}

	
	private void getUrls(String serviceName) {
		getConsumer().getUrls(serviceName);
	}


	@Override
	public <TResponse> TResponse send(String operationName, Object request, Class<TResponse> clazz)
			throws Exception {
		String requestStr = null;
		String operationUri = null;
		String baseUri = this.getBaseUri();
		if(baseUri.endsWith("/")){
			operationUri = baseUri + operationName;
		}else{
			operationUri = baseUri + "/" + operationName;
		}
		
		requestStr = SerializeObjectToString(request);
		operationUri += this.getFormat();
		String responseStr = null;
		

		if(!mock){
			try{
				// With a credential, username and password go into the shared header map only if
				// absent, so values set by the caller win, and once added they persist for later
				// calls.
				if(credential == null){
					responseStr = HttpClientUtil.sendPostRequestByJava(operationUri, requestStr);
				}else{
					if(!this.getHeader().containsKey("username")){
						this.getHeader().put("username", credential.getUserName());
					}
					if(!this.getHeader().containsKey("password")){
						this.getHeader().put("password", credential.getPassword());
					}					
					responseStr = HttpClientUtil.sendPostRequestByJava(operationUri, requestStr, header);
				}
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
				throw e;
			}
			
		}
		logger.debug("response返回报文为" + responseStr);
		// Deserialization runs before the error check, so a systemData reply is parsed into clazz
		// and then dropped by the throw.
		TResponse response = DeserializeStringToObject(responseStr, clazz);
		
		// 失败的情况  <systemData> {"systemData"
		if(responseStr.startsWith("<systemData>") || responseStr.startsWith("{\"systemData\":")){
			throw new Exception("服务器发生异常，发送报文为" + requestStr + ", 返回报文为" + responseStr);
		}
		return response;
	}

	@Override
	public String send(String operationName, String request) throws Exception {
		String operationUri = null;
		String baseUri = this.getBaseUri();
		if(baseUri.endsWith("/")){
			operationUri = baseUri + operationName;
		}else{
			operationUri = baseUri + "/" + operationName;
		}
		
		operationUri += this.getFormat();
		String responseStr = null;
		

		if(!mock){
			try{
				if(credential == null){
					responseStr = HttpClientUtil.sendPostRequestByJava(operationUri, request);
				}else{
					if(!this.getHeader().containsKey("username")){
						this.getHeader().put("username", credential.getUserName());
					}
					if(!this.getHeader().containsKey("password")){
						this.getHeader().put("password", credential.getPassword());
					}					
					responseStr = HttpClientUtil.sendPostRequestByJava(operationUri, request, header);
				}
			}catch(Exception e) {
				logger.error(e.getMessage(), e);
				throw e;
			}
			
		}
		logger.debug("response返回报文为" + responseStr);
		
		// 失败的情况  <systemData> {"systemData"
		if(responseStr.startsWith("<systemData>") || responseStr.startsWith("{\"systemData\":")){
			throw new Exception("服务器发生异常，发送报文为" + request + ", 返回报文为" + responseStr);
		}
		return responseStr;
	}
	

	/**
	 * Turns the request object into the body that the typed send posts.
	 */
	public abstract String SerializeObjectToString(Object obj);
	
	public abstract <TResponse> TResponse DeserializeStringToObject(String str, Class<TResponse> claszz);
	
	/**
	 * Suffix added to every operation URI.
	 */
	public abstract String getFormat();
}
