/*
 * Reloads cached data after matched persistence methods return, batching triggers behind a delay.
 * Spring runs afterReturning as advice, and "class,method" of the call is matched against each
 * loader's patterns. A matching loader bean name is queued once, and a one-shot Timer is started
 * if none is pending. When it fires, LoadTask blocks new triggers, runs the queued loaders against
 * the shared Cache, then unlocks and clears the timer flag. At startup, notifyAllLoaders runs
 * every configured loader directly instead.
 */
package com.nornerex.components.cache;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.AfterReturningAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 缓存监听类.
 */
public class CacheListener implements AfterReturningAdvice, ApplicationContextAware {

	private static final Log log = LogFactory.getLog(CacheListener.class);

	/**
	 * 2 * 60 * 1000 = 120000 ms, so the reload runs two minutes after the first trigger of a
	 * batch.
	 */
	private static final long DEFAULT_LOAD_DELAY = 2 * 60 * 1000;

	private static final String SPLIT_FLAG = ",";

	/**
	 * True while LoadTask runs the queue; afterReturning ignores triggers in that window, so those
	 * calls cause no reload.
	 */
	private boolean locked = false;

	/**
	 * Maps each loader bean name to a List of "className,methodName" patterns, where * stands for
	 * any text.
	 */
	private Map loaders = new HashMap();

	private long delay = DEFAULT_LOAD_DELAY;

	/**
	 * Loader bean names waiting for the next timer run, each held at most once, in first-trigger
	 * order.
	 */
	private LinkedList loaderQueue = new LinkedList();

	/**
	 * Set when a timer is scheduled and cleared when its task ends, so several triggers within the
	 * delay share one reload.
	 */
	private boolean startTimer = false;

	private Timer timer;

	private ApplicationContext applicationContext;

	private Map<String, CacheLoader> loaderLookup = new HashMap<String, CacheLoader>();

	/**
	 * 系统启动时通知所有的缓存数据装载器进行缓存的初始化.
	 */
	public void notifyAllLoaders() {
		if (loaders == null || loaders.size() < 1) {
			log.warn("there are not any cache loader!");
		} else {
			Cache cache = CacheFactory.getCache();
			Set loaderSet = loaders.keySet();
			Iterator iter = loaderSet.iterator();
			while (iter.hasNext()) {
				CacheLoader loader = getCacheLoader((String) iter.next());
				log.info(loader.getClass().getName() + " reloading...");
				loader.load(new CacheBuilder(cache));
			}
		}
		loaderQueue.clear();
	}

	public synchronized void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		String loader = findCacheLoaderKey(target, method);
		// The flag is read inside this synchronized method, and LoadTask sets and clears it while
		// holding the same monitor.
		if (loader != null && !isLocked()) {
			if (!loaderQueue.contains(loader)) {
				loaderQueue.addLast(loader);
			}
			startLoadTimer();
		}
	}

	/**
	 * 根据监听的持久类及执行的方法找到对应的缓存数据重新加载服务.
	 * 
	 * @param target 持久类
	 * @param method 持久类执行的方法
	 * @return 对应的缓存数据重新加载服务的名称
	 */
	private String findCacheLoaderKey(Object target, Method method) {
		String className = target.getClass().getName();
		String methodName = method.getName();
		String match = className + SPLIT_FLAG + methodName;
		Set loaderSet = loaders.keySet();
		String loader = null;
		List patterns = null;
		for (Iterator iter = loaderSet.iterator(); iter.hasNext();) {
			loader = (String) iter.next();
			patterns = (List) loaders.get(loader);
			if (patterns == null) {
				continue;
			}
			Iterator it = patterns.iterator();
			while (it.hasNext()) {
				String pattern = (String) it.next();
				pattern = pattern.replaceAll("[.]", "\\.");
				// With * turned into .*, the pattern com.app.UserDao,save* matches
				// com.app.UserDao,saveUser. matches needs the whole string to fit, and the first
				// loader in the map's iteration order wins.
				pattern = pattern.replaceAll("[*]", ".*");

				if (match.matches(pattern)) {
					return loader;
				}
			}
		}
		return null;
	}

	/**
	 * 据缓存数据重新加载服务的名称取得该缓存数据重新加载服务的实例.
	 * 
	 * @param loadKey 缓存数据重新加载类的名称
	 * @return 缓存数据重新加载类的实例
	 */
	private CacheLoader getCacheLoader(String loadKey) {
		if (loadKey == null || loadKey.length() < 1) {
			return null;
		}
		CacheLoader loader = loaderLookup.get(loadKey);
		if (loader == null) {
			// A bean name not seen before is resolved from the Spring context, so
			// setApplicationContext must already have run. The result is reused afterwards.
			loader = (CacheLoader) applicationContext.getBean(loadKey);
			loaderLookup.put(loadKey, loader);
		}
		return loader;
	}

	/**
	 * 判断缓存数据的重新加载服务开关状态.
	 * 
	 * @return true是关闭，false是开启
	 */
	private boolean isLocked() {
		return locked;
	}

	/**
	 * 设置开关状态为关闭.
	 */
	private void lock() {
		locked = true;
	}

	/**
	 * 设置开关状态为开启.
	 */
	private void unLock() {
		locked = false;
	}

	/**
	 * 定时器结束.
	 */
	private void finishTimer() {
		startTimer = false;
	}

	/**
	 * 判断定时器是否启动.
	 * 
	 * @return true是启动,false是未启动
	 */
	private boolean isStartTimer() {
		return startTimer;
	}

	/**
	 * 启动定时器.
	 */
	private void startLoadTimer() {
		if (!isStartTimer()) {
			// A new Timer is made for each batch, because LoadTask cancels the old one after its
			// single run.
			timer = new Timer();
			timer.schedule(new LoadTask(this), getDelay());
			startTimer = true;
		}
	}

	/**
	 * 根据监听的持久类及对应的缓存数据加载重加载通知队列重新进行缓存数据处理.
	 */
	private void notifyLoaderQueue() {
		// All queued loaders write through one builder into the factory's shared Cache.
		CacheBuilder builder = new CacheBuilder(CacheFactory.getCache());
		CacheLoader loader;
		for (Iterator iter = loaderQueue.iterator(); iter.hasNext();) {
			loader = getCacheLoader((String) iter.next());
			log.info(loader.getClass().getName() + " reloading...");
			loader.load(builder);
		}
		loaderQueue.clear();
	}

	/**
	 * 缓存数据重加载定时器内部类.
	 */
	class LoadTask extends TimerTask {

		private CacheListener cacheListener;

		LoadTask(CacheListener listener) {
			cacheListener = listener;
		}

		/**
		 *执行缓存重加载定时器任务.
		 */
		public void run() {
			// Setting the flag under the listener's monitor makes afterReturning see it before the
			// queue is read outside the monitor.
			synchronized (cacheListener) {
				cacheListener.lock();
			}
			try {
				cacheListener.notifyLoaderQueue();
			} finally {
				// Unlocked and reset together, even when a loader throws, so that the next trigger
				// schedules a new timer.
				synchronized (cacheListener) {
					cacheListener.unLock();
					cancel();
					// Cancelling the Timer itself also ends its background thread.
					cacheListener.timer.cancel();
					cacheListener.finishTimer();
				}
			}
		}

	}

	/**
	 * 取得缓存重加载服务列表的映射配置.
	 * 
	 * @return 缓存重加载服务列表的映射配置
	 */
	public Map getLoaders() {
		return loaders;
	}

	/**
	 * 设置缓存重加载服务列表的映射配置.
	 * 
	 * @param loaders 缓存重加载服务名称与"类名,方法名"匹配模式列表的映射
	 */
	public void setLoaders(Map loaders) {
		this.loaders = loaders;
	}

	/**
	 * 取得配置的重加载时间间隔.
	 * 
	 * @return 重加载时间间隔，默认2分钟
	 */
	public long getDelay() {
		return delay;
	}

	/**
	 * 设置配置的重加载时间间隔.
	 * 
	 * @param delay 重加载时间间隔，默认2分钟
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

}
