/*
 * Lazily creates one static NioSocketConnector with the package codec and a fresh
 * FileProcessHandler. It then opens a client connection to a host and port read through PropUtil
 * and blocks until the attempt completes; any exception is logged instead of propagated.
 */
package com.hp.avmonserver.minaserver;

import com.hp.avmonserver.minaserver.codec.DataPackageCodecFactory;
import com.hp.avmonserver.utils.PropUtil;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 文件处理Handler
 *
 */
public class FileProcessHandler extends IoHandlerAdapter {
	private static NioSocketConnector connector = null;
	private static final Logger logger = LoggerFactory.getLogger(FileProcessHandler.class);

	// 初始化
	private void initialize() {
		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataPackageCodecFactory()));
		connector.setHandler(new FileProcessHandler());
		// 设置连接超时检查时间
		connector.setConnectTimeoutCheckInterval(3000);
	}

	/**
	 * 启动类
	 */
	public static void startServer() {
		try {
			// The connector is created once and reused by later calls, each of which opens another
			// connection.
			if (connector == null) {
				new FileProcessHandler().initialize();
			}
			ConnectFuture cf = connector.connect(new InetSocketAddress(PropUtil.getString("config", ""), PropUtil.getInt("config", "")));// 建立连接
			// Waits without reacting to interrupts until the connect attempt finishes.
			cf.awaitUninterruptibly();// 等待连接创建完成
		} catch (Exception e) {
			logger.error("tart File Upload Serve Error:\n" + e.getMessage(), e.getMessage());
		}
	}
}
