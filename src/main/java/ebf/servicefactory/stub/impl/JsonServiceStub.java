/*
 * Concrete stub that writes requests and reads responses as JSON with Gson and supplies the
 * ".json" suffix that send appends; the constructors pass straight to ServiceStubBase, which picks
 * the address and posts.
 */
package ebf.servicefactory.stub.impl;

import com.google.gson.Gson;

public class JsonServiceStub extends ServiceStubBase{
	private Gson gson = new Gson();	
	public JsonServiceStub(){};
	

		
	public JsonServiceStub(String baseUrl){
		super(baseUrl);
	}
	
	public JsonServiceStub(String registry, String serviceName){
		super(registry, serviceName);
	}
	
	public JsonServiceStub(String registry, String serviceName, String baseUrl){
		super(registry, serviceName, baseUrl);
	}
	
	@Override
	public String SerializeObjectToString(Object obj) {
		return gson.toJson(obj);
	}

	@Override
	public <TResponse> TResponse DeserializeStringToObject(String str, Class<TResponse> claszz) {
		return gson.fromJson(str, claszz);
	}

	@Override
	public String getFormat() {
		return ".json";
	}

}
