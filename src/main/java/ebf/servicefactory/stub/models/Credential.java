/*
 * Read-only pair of user name and password, passed to a stub's setCredential; a header the caller
 * set beforehand takes precedence.
 */
package ebf.servicefactory.stub.models;

/**
 * 调用服务时使用的用户名和密码，作为请求头username和password发送
 */
public class Credential {
	private String userName;
	private String password;
	
	public Credential(String userName, String password){
		this.userName = userName;
		this.password = password;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getPassword() {
		return password;
	}
}
