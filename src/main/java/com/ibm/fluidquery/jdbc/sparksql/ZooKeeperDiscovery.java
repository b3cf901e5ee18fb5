/*
 * Discovers servers through a ZooKeeper ensemble. listServers connects, keeps the client and the
 * namespace root path, and returns the child node names under that root. parseServerData must
 * follow it, since it reads one child node's data through that client and root path and fills the
 * connection fields that the getters return. close releases the client.
 */
package com.ibm.fluidquery.jdbc.sparksql;

import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZooKeeperDiscovery {

	private ErrorFactory errorFactory;
	ZooKeeper zooKeeper;
	/**
	 * Filled by parseServerData and never reset, so if a second node omits a key, the value from
	 * the node parsed before it remains.
	 */
	String host, port, transportMode, sslMode, authMode, httpPath, kerberosPrincipal, rootPath;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public ZooKeeperDiscovery(ErrorFactory errorFactory) {
		this.errorFactory = errorFactory;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public String getSslMode() {
		return sslMode;
	}

	public String getAuthMode() {
		return authMode;
	}

	public String getHttpPath() {
		return httpPath;
	}

	public String getKerberosPrincipal() {
		return kerberosPrincipal;
	}

	public List<String> listServers(String serverRegistry, String namespace,
			String timeoutValue) throws SQLException {
		rootPath = namespace;
		// A null or empty namespace becomes "/hiveserver2", and a name without a leading slash
		// gets one, so "hs2" becomes "/hs2".
		if (rootPath == null || rootPath.isEmpty())
			rootPath = "hiveserver2";
		if (rootPath.charAt(0) != '/')
			rootPath = '/' + rootPath;
		try {
			zooKeeper = connect(serverRegistry, timeoutValue);
			return zooKeeper.getChildren(rootPath, false);			
		} catch (Exception e) {
			String msg = e.getMessage();
			// A ZooKeeper connection-loss message is replaced with a plainer timeout text before
			// it is wrapped as error 7016.
			if (msg != null && msg.contains("ConnectionLoss"))
				msg = "Connection timed out";
			throw errorFactory.createError(
					7016, new String[] { msg });
		}
	}

	private static ZooKeeper connect(String host, String timeoutValue)
			throws Exception {
		int timeout = 15 * 1000;
		try {
			// The timeout is given in seconds, so "20" gives 20000 ms; zero, negative or
			// non-numeric input falls back to 15000 ms.
			if (timeoutValue != null)
				timeout = 1000 * Integer.parseInt(timeoutValue);
			if (timeout <= 0)
				timeout = 15 * 1000;
		} catch (NumberFormatException e) {
		}

		final CountDownLatch latch = new CountDownLatch(1);
		ZooKeeper zk = new ZooKeeper(host, timeout, new Watcher() {
			@Override
			public void process(WatchedEvent we) {
				if (we.getState() == Watcher.Event.KeeperState.SyncConnected)
					latch.countDown();
			}
		});
		// The await result is not checked, so a client that has not reached SyncConnected within
		// the timeout is still returned.
		latch.await(timeout, TimeUnit.MILLISECONDS);
		return zk;
	}

	final void parseServerData(String node) throws SQLException {
		try {
			String sData = new String(zooKeeper.getData(rootPath + '/' + node, false, null), UTF8);
			
			// parse the string into key-value pairs;
			// if the value is not a key-value pair, use it as host:port value
			Matcher matcher = Pattern.compile("([^=;]*)=([^;]*)[;]?").matcher(sData);

			// Each match is one "key=value;" pair, so
			// "hive.server2.thrift.bind.host=h1;hive.server2.thrift.port=10000" sets host to h1
			// and port to 10000; keys are lowercased and values kept as they are.
			boolean match = false;
			while (matcher.find()) {
				match = true;
				final String key = matcher.group(1).toLowerCase();
				final String value = matcher.group(2);

				if (key.equals("hive.server2.thrift.bind.host")) {
					host = value;
				}
				else if (key.equals("hive.server2.transport.mode")) {
					final String mode = value.toLowerCase();
					// Any other mode is ignored, and transportMode keeps its earlier value.
					if (mode.equals("binary") || mode.equals("http")) {
						transportMode = mode;
					}
				}
				else if (key.equals("hive.server2.thrift.port") || 
						 key.equals("hive.server2.thrift.http.port")) {
					// Both port keys write the same field, so whichever appears later in the data
					// wins.
					port = value;		
				}
				else if (key.equals("hive.server2.thrift.http.path")) {
					httpPath = value;
				}
				else if (key.equals("hive.server2.use.ssl") && value.equalsIgnoreCase("true")) {
					sslMode = "ssl";
				}
				else if (key.equals("hive.server2.authentication")) {
					String mode = value.toLowerCase();
					if (mode.equals("kerberos") || 
						mode.equals("useridpassword") ||
						mode.equals("none")) {
						authMode = mode; 
					}
				}
				else if (key.equals("hive.server2.authentication.kerberos.principal")) {
					kerberosPrincipal = value;
				}
			}
	
			// Without any key=value pair, the data must be exactly "host:port", such as
			// "h1:10000".
			if (!match) {
				String[] split = sData.split(":");
				if (split.length != 2) {
					throw errorFactory
							.createError(7017, new String[] { sData });
				}		
				host = split[0];
				port = split[1];
			}
	
			if (host == null) {
				throw errorFactory.createError(7018, 
						new String[] { "hive.server2.thrift.bind.host" });
			}
				
			if (port == null) {
				throw errorFactory.createError(7018, 
						new String[] { "hive.server2.thrift.port" });
			}
		} catch (Exception e) {
			// Errors 7017 and 7018, thrown inside this try, are also caught here and rewrapped as
			// 7019 with their message.
			throw errorFactory.createError(7019, new String[] { e.getMessage() });
		}
	}

	public void close() {
		if (zooKeeper != null) {
			try {
				zooKeeper.close();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that close consumed.
				Thread.currentThread().interrupt();
			}
		}
	}
}
