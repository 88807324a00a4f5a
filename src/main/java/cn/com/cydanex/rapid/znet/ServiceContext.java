/*
 * Collects every Spring bean of type Service when the application context is injected and indexes
 * it under its first alias, so that callers can look a service up by that alias key.
 */
package cn.com.cydanex.rapid.znet;

import cn.com.cydanex.rapid.server.core.Service;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceContext implements ApplicationContextAware
{
	/**
	 * Sorted by key. Beans that have no alias are never stored. If two beans share a first alias,
	 * only the one registered later remains.
	 */
	Map<String, Service> map_bean = new TreeMap<String, Service>();

	public void setApplicationContext(ApplicationContext ctx) throws BeansException
	{
		String[] bean_names = ctx.getBeanNamesForType(Service.class);
		Service s = null;
		for (int i = 0, len = bean_names.length; i < len; i++)
		{
			s = ctx.getBean(bean_names[i], Service.class);
			String[] alias = ctx.getAliases(bean_names[i]);
			if (alias.length > 0)
			{
				map_bean.put(alias[0], s);
			}
		}
	}
	
	public Service getService(Object key)
	{
		// Returns null when no bean was stored under the key.
		return map_bean.get(key);
	}
}
