/*
 * Keeps a caller-supplied list of service addresses in step with the children of the znode "/" +
 * serviceName in a ZooKeeper registry. getZk opens or reopens the session, but only on the first
 * attempt, after more than limit calls, or once interval has passed since the last build. getUrls
 * reads each child's data as a gb2312 string, drops duplicates and swaps the result into the
 * shared list under that list's lock. The watches set while reading call back into process, which
 * refreshes on child changes or drops the session when the connection is lost.
 */
package ebf.servicefactory.stub.impl.Consumers;

import ebf.servicefactory.stub.IServiceConsumer;
import ebf.servicefactory.stub.models.ServerState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperServiceConsumerImpl implements IServiceConsumer, Watcher {
	private static Logger logger = LoggerFactory.getLogger(ZooKeeperServiceConsumerImpl.class);

	// 超过该调用次数后强制重连zookeeper
	private int limit = 1000;

	//重连间隔时间（毫秒）
	private int interval = 10 * 1000;
	
	// 会话超时时间（毫秒）
	private int sessionTimeout = 30 * 1000;
	
	/**
	 * Lets the very first getZk call connect at once instead of waiting out the interval.
	 */
	private boolean first = true;
	
	private String registry;
	private String serviceName;
	
	private ArrayList<String> registryUrls = new ArrayList<String>();
	/**
	 * Owned by the caller and only changed in place, so any holder of the same reference sees each
	 * refresh.
	 */
	private ArrayList<String> urls;
	
	private ZooKeeper zk;
	/**
	 * Kept equal to "/" + serviceName by setServiceName; process compares event paths against it.
	 */
	private String znode;
	/**
	 * DISCONNETED makes getZk try a new session; it becomes CONNECTED as soon as the ZooKeeper
	 * object is built.
	 */
	private ServerState state = ServerState.DISCONNETED;
	
	// 自上次重连后的调用次数
	private int count = 0;

	private long lastInitTime = System.currentTimeMillis();
	
	public ZooKeeperServiceConsumerImpl(){
	}
	
	public ZooKeeperServiceConsumerImpl(ArrayList<String> urls){
		this.urls = urls;
	}
	
	public ZooKeeperServiceConsumerImpl(String registry, String serviceName, ArrayList<String> urls){
		this.urls = urls;
		this.registry = registry;
		this.setServiceName(serviceName);
	}
	

	/**
	 * Synchronized so it cannot interleave with process swapping the session out. When throttled
	 * it builds nothing and returns the current field, possibly null; e.g. 3 s after the last
	 * build with count at 5, it only bumps count.
	 */
	public synchronized ZooKeeper getZk() {
		String msg = "获取zk.";
		if(zk != null){
			msg = msg + String.format("当前ZK状态：%s, zk.getState().isAlive() %s", zk.getState(), zk.getState().isAlive());
		}
		logger.debug(msg);
		
		if((zk == null || zk.getState() == ZooKeeper.States.CLOSED 
			  || !zk.getState().isAlive() 
			  || state == ServerState.DISCONNETED)
			  && registry != null && !registry.isEmpty()){
			try {
				logger.debug("重新建立zk, 重新注册watch");
				if(first || count > limit || (System.currentTimeMillis() - lastInitTime) > interval ){
					first = false;
					lastInitTime = System.currentTimeMillis();
					count = 0;
					this.zk = new ZooKeeper(registry, sessionTimeout, this);
					this.state = ServerState.CONNECTED;
				}
				// Runs whether or not a session was built, so count is 1 right after a build.
				count++;
					
			} catch (Exception e) {
				// A failed build discards and closes any existing session so the next call starts
				// from nothing.
				logger.warn("zookeeper创建链接失败，请查看相应配置", e);
				this.state = ServerState.DISCONNETED;
				if(zk != null){
					ZooKeeper zk1 = zk;
					zk = null;
					try{
						zk1.close();
					}catch(Exception e1){
						
					}
				}
				
			}			
		}
		return zk;
	}
	
	@Override
	public ServerState getState(){
		return state;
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
	public void getUrls(String serviceName){
		logger.debug("获取Urls for service " + serviceName);
		String path = "/" + serviceName;
		StringBuffer urlsbuffer = new StringBuffer();
		
		if(getZk() == null){
			return;
		}
		try {
			// Passing this as the watcher re-arms the one-shot watches that drive process.
			if (getZk() != null
					&& getZk().exists(path, this) != null) {
				List<String> children = getZk().getChildren(
						path, this);

				// No children leaves the current list untouched, so the last known addresses stay
				// usable.
				if (children.size() != 0) {
					ArrayList<String> fresh = new ArrayList<String>();
					for (String child : children) {
						byte[] data = getZk().getData(
								path + "/" + child, this, null);

						String url = new String(data, Charset.forName("gb2312"));
						if(!fresh.contains(url)){
							fresh.add(url);
						}
						urlsbuffer.append(url +"; ");
					}
					// clear exist urls and reload once every child was read, under the lock that
					// getBaseUri selects under
					synchronized(urls){
						if(urls.size() != 0){
							urls.clear();
						}
						urls.addAll(fresh);
					}
					logger.info("更新后的urls是：" + urlsbuffer.toString());
				}
			}
		} catch (Exception e) {
			// Failures are only logged; the list keeps its previous contents.
			logger.warn("在从zk获取urls时遇到异常" + e.getMessage(), e);
		}	
		
	}
	
	public void getUrls(){
		getUrls(this.serviceName);
	}

	@Override
	public void process(WatchedEvent event) {
		logger.info("路径：【" + event.getPath() + "】, 发生事件： 【" + event.getType() + "】 状态 ：【"
				+ event.getState() + "】");
		
		// Child changes refresh only for the service's own znode.
		if (event.getType() == Event.EventType.NodeChildrenChanged) {
			
			// 如果当前的路径 和 connect node 的路径相同，并且发生了NodeChildrenChanged事件，则更新urls
			if (event.getPath() != null && !event.getPath().isEmpty() && event.getPath().equals(znode)) {
				logger.info("路径：【" + event.getPath() + "】, 发生事件： 【" + event.getType()
						+ "】 状态 ：【" + event.getState() + "】" + "， 引发Urls更新");
				getUrls();
			}
		} else {
			// Other events outside SyncConnected drop the session; the following getUrls goes
			// through getZk, which may build a new one if the throttle allows, and only then is
			// the old session closed.
			if (event.getState() != Event.KeeperState.SyncConnected) {
				logger.info("状态：【" + event.getState() + "】， 导致stub重新建立与zookeeper的链接");
				ZooKeeper zk2;
				synchronized(this){
					this.state = ServerState.DISCONNETED;
					zk2 = this.zk;
					this.zk = null;
				}
				getUrls();
				try{
					zk2.close();
				}catch(Exception e){
				}
				
			}
		}
	}

	public void setRegistry(String registry) {
		this.registry = registry;
	}


	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
		znode = "/" + serviceName;
	}
	

}
