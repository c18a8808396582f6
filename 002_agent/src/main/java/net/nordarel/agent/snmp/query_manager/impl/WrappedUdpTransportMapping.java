/*
 * UDP transport used by the query manager, created with address reuse enabled. It adds a method
 * that logs the socket's receive buffer size, send buffer size and timeout.
 */
package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.SocketException;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class WrappedUdpTransportMapping extends DefaultUdpTransportMapping {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	WrappedUdpTransportMapping(UdpAddress udpAddress) throws IOException {
		super(udpAddress, true);
	}


	/**
	 * Each socket getter can throw SocketException, which propagates to the caller instead of
	 * being logged.
	 */
	void reportSocketParameters() throws SocketException {
		log.info("  SNMP: socket receive buffer size: " + socket.getReceiveBufferSize());
		log.info("  SNMP: socket send buffer size:    " + socket.getSendBufferSize());
		log.info("  SNMP: socket timeout:             " + socket.getSoTimeout());
	}
}
