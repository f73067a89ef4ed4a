// Stand-in for the product's remote-interface lookup (see README). The remote EJBs of the other
// modules are not to be had: each name gives an object of its interface that refuses every call.
package com.jaldefen.toolkit.interfaces;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InterfaceFactory {

	private static final Map<String, Class<?>> INTERFACES = new HashMap<>();
	private static Properties properties = new Properties();

	static {
		INTERFACES.put("profilemanager.ResourceEJB", com.jaldefen.profilemanager.common.interfaces.IResource.class);
		INTERFACES.put("profilemanager.ApplicationEJB", com.jaldefen.profilemanager.common.interfaces.IApplication.class);
		INTERFACES.put("profilemanager.UserEJB", com.jaldefen.profilemanager.common.interfaces.IUser.class);
		INTERFACES.put("profilemanager.OrgUnitEJB", com.jaldefen.profilemanager.common.interfaces.IOrgUnit.class);
		INTERFACES.put("profilemanager.PwdCfgEJB", com.jaldefen.profilemanager.common.interfaces.IPwdCfg.class);
		INTERFACES.put("profilemanager.AccountEJB", com.jaldefen.profilemanager.common.interfaces.IAccount.class);
		INTERFACES.put("profilemanager.ExternalErcEJB", com.jaldefen.profilemanager.common.interfaces.IExternalErc.class);
		INTERFACES.put("rpd.TaskEJB", com.jaldefen.rpd.common.interfaces.ITask.class);
		INTERFACES.put("job.JobEJB", com.jaldefen.job.common.interfaces.IJob.class);
		INTERFACES.put("profilemanager.SecApiEJB", com.jaldefen.profilemanager.common.interfaces.ISecApi.class);
	}

	public static void setProperties(Properties prop) {
		properties = prop;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static Object getInterface(String name) throws Exception {
		Class<?> type = INTERFACES.get(name);
		if (type == null) {
			throw new javax.naming.NameNotFoundException(name);
		}
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "toString":
					return "remote " + name;
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				default:
					throw new UnsupportedOperationException("remote " + name + " is not to be had here");
			}
		});
	}
}
