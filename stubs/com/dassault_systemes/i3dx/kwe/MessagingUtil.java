package com.dassault_systemes.i3dx.kwe;

import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Stand-in for the knowledgeware runtime's MessagingUtil: a message for the user is recorded on
 * the session, where the kernel would hand it to the user, and logged.
 */
public final class MessagingUtil {

	private static final XLogger _logger = XLoggerFactory.getXLogger("MessagingUtil");

	public static void reportUXMessage(Context context, String message, Map<String, String> details) {
		context.getMessages().add(message + " " + details);
		_logger.warn("message to the user : {} {}", message, details);
	}
}
