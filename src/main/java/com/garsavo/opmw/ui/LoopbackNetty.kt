/*
 * Builds an http4k server on Netty that listens on the loopback address only. toServer wraps the
 * handler in a server object: start assembles the bootstrap and pipeline, and stop shuts down both
 * event loop groups. start must run first, or stop has no close future to cancel.
 */
package com.garsavo.opmw.ui

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFactory
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.ServerChannel
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpServerKeepAliveHandler
import io.netty.handler.stream.ChunkedWriteHandler
import org.http4k.core.HttpHandler
import org.http4k.server.Http4kChannelHandler
import org.http4k.server.Http4kServer
import org.http4k.server.ServerConfig
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * The same server as http4k's Netty(port), but listening on 127.0.0.1 only (Netty(port) listens on every
 * interface), so the web views of this device reach it at localhost and other devices cannot.
 */
class LoopbackNetty(private val port: Int) : ServerConfig {
    override fun toServer(http: HttpHandler): Http4kServer = object : Http4kServer {
        // The master group accepts connections and the worker group serves the accepted channels.
        // Both are created with the server object, before start is called.
        private val masterGroup = NioEventLoopGroup()
        private val workerGroup = NioEventLoopGroup()
        // Set by start. If stop runs before start, this is still null, and stop only shuts the
        // groups down.
        private var closeFuture: ChannelFuture? = null

        override fun start(): Http4kServer = apply {
            closeFuture = ServerBootstrap().group(masterGroup, workerGroup)
                .channelFactory(ChannelFactory<ServerChannel> { NioServerSocketChannel() })
                .childHandler(object : ChannelInitializer<SocketChannel>() {
                    override fun initChannel(ch: SocketChannel) {
                        ch.pipeline().addLast("codec", HttpServerCodec())
                        ch.pipeline().addLast("keepAlive", HttpServerKeepAliveHandler())
                        // Each request is gathered into one full message before http4k sees it.
                        // Int.MAX_VALUE is the only limit on the body size.
                        ch.pipeline().addLast("aggregator", HttpObjectAggregator(Int.MAX_VALUE))
                        ch.pipeline().addLast("streamer", ChunkedWriteHandler())
                        ch.pipeline().addLast("httpHandler", Http4kChannelHandler(http))
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 1000)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .bind(InetAddress.getByName("127.0.0.1"), port).sync().channel().closeFuture()
        }

        override fun stop(): Http4kServer = apply {
            closeFuture?.cancel(false)
            // A zero quiet period and zero timeout end the groups at once. The worker group closes
            // before the acceptor group.
            workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).sync()
            masterGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS).sync()
        }

        override fun port(): Int = port
    }
}
