/*
 * Runs a native network server. Loading the class loads the cnet library. The constructor opens a
 * listening handle on the port, starts threadCnt worker threads that each call the native accept
 * with that handle, and waits until all of them have started. on_message and on_error are the
 * hooks that subclasses override. shutdown stops the native handle and waits until every worker
 * has returned from accept.
 */
package cn.com.cydanex.rapid.znet;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class znet_main implements Runnable {

	private final static Log log = LogFactory.getLog(znet_main.class);

	static {
		try {
			log.info("load native library cnet...");
			load_native.load("cnet");
			log.info("load native library cnet succeed.");
		} catch (Exception e) {
			log.error("load cnet", e);
			// Throwing an Error makes class initialization fail, so no instance can exist without
			// the library.
			throw new Error("加载JNI库发生错误，服务无法启动。");
		}
	}

	long m_handle;

	int m_port;
	int m_thread_cnt;
	/**
	 * m_cdl counts workers that have started; m_exit counts workers that have returned from
	 * accept.
	 */
	CountDownLatch m_cdl;
	CountDownLatch m_exit;

	public znet_main() {

	}

	public znet_main(int port, int threadCnt) {
		m_handle = 0L;
		m_port = port;

		m_thread_cnt = threadCnt;
		m_cdl = new CountDownLatch(m_thread_cnt);
		m_exit = new CountDownLatch(m_thread_cnt);

		start();
	}

	private void start() {
		m_handle = listen(m_port);
		// A zero handle from listen means the port could not be opened.
		if (m_handle == 0) {
			throw new RuntimeException(new StringBuilder("在端口").append(m_port)
					.append("启动服务失败。").toString());
		}
		log.info(new StringBuilder("完成在端口").append(m_port)
				.append("监听(socket.listen(port))").toString());
		for (int i = 0; i < m_thread_cnt; i++) {
			Thread thr = new Thread(this, new StringBuilder("znet-io-worker-")
					.append(i).toString());
			thr.start();
		}
		try {
			// The constructor returns only after every worker has counted down m_cdl, just before
			// that worker calls accept.
			m_cdl.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public native long listen(int port);

	public native int accept(long ev_base);

	public native int send(int sock, byte[] head, byte[] body);

	public native int close(int sock);

	public native int shutdown(long ev_base);

	public void run() {
		log.info(new StringBuilder("IO线程[").append(Thread.currentThread().getId())
				.append("]启动。").toString());
		m_cdl.countDown();
		accept(m_handle);
		log.info(new StringBuilder("IO线程[").append(Thread.currentThread().getId())
				.append("]退出。").toString());
		m_exit.countDown();
	}

	public int on_message(int sock, byte[] msg, int len) {
		return 0;
	}

	public int on_error(int sock, byte[] msg) {
		log.error(new String(msg), new RuntimeException(""));
		return 0;
	}

	/**
	 * Because the method is synchronized and resets m_handle to 0, repeated calls shut the native
	 * handle down only once, though every call still waits for all workers to exit.
	 */
	public synchronized void shutdown() {
		if (m_handle != 0) {
			shutdown(m_handle);
			m_handle = 0;
		}
		try {
			m_exit.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void main(String args[]) throws IOException {	
		System.out.println(System.getProperty("java.io.tmpdir"));
		new znet_main(4011,8);
	}
}
