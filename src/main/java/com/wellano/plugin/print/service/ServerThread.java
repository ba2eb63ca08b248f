/*
 * Runs the local print server. It binds to loopback port 8282 and logs the listening state to the
 * UI. It then handles connections one at a time, each through a new PrintServer, before accepting
 * the next.
 */
package com.wellano.plugin.print.service;

import com.wellano.plugin.common.view.UiLogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机打印服务：监听固定端口，逐个处理打印请求。
 */
public class ServerThread implements Runnable {
    /** 固定端口，与视频接口的 8283 相邻 */
    public static final int PORT = 8282;
    private static final Logger logger = LoggerFactory.getLogger(ServerThread.class);
    private final TextArea txtLogging;

    public ServerThread(TextArea txtLogging) {
        this.txtLogging = txtLogging;
    }

    @Override
    public void run() {
        // Binding to loopback means only programs on this machine can connect; the backlog of 50
        // queues waiting connections.
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            UiLogUtils.append(txtLogging, "print", "print.listening", String.valueOf(PORT));
            while (!server.isClosed()) {
                // Try-with-resources closes each socket once work returns, and an I/O error drops
                // only that one request.
                try (Socket socket = server.accept()) {
                    new PrintServer(txtLogging).work(socket);
                } catch (IOException e) {
                    logger.warn("打印请求处理失败", e);
                }
            }
        } catch (IOException e) {
            logger.error("打印服务启动失败", e);
            // Only failing to open the server socket reaches here, for example when the port is in
            // use, and the thread then ends.
            UiLogUtils.append(txtLogging, "print", "print.portBusy", String.valueOf(PORT));
        }
    }
}
