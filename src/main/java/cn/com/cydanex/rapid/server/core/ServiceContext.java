/*
 * Index of Service beans by name. When Spring hands over the context, every Service bean is cached
 * under its name and under each of its aliases. getService falls back to the context for names
 * that are not in the cache.
 */
package cn.com.cydanex.rapid.server.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceContext implements ApplicationContextAware {

	private ApplicationContext applicationContext;
	
	private Map<String, Service> cache;

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
		
		Map<String, Service> c = applicationContext.getBeansOfType(Service.class);
		String[] aliases;
		// A bean "A01" with the alias "query" is cached under both keys, pointing to the same
		// instance.
		cache = new HashMap<String, Service>();
		for (String k : c.keySet()) {
			Service s = c.get(k);
			aliases = applicationContext.getAliases(k);
			cache.put(k, s);
			for(String alias : aliases){
				cache.put(alias, s);
			}
		}
		
	}
	
	public Service getService(String beanName) {
		Service s = cache.get(beanName);
		if(s != null){
			return s;
		}
		
		// Spring throws a BeansException here if no Service bean has that name.
		return this.applicationContext.getBean(beanName, Service.class);
	}
	
	public <T> T getBean(String name, Class<T> clazz){
		return this.applicationContext.getBean(name, clazz);
	}

}
