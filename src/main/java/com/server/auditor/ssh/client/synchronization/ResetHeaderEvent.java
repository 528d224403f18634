package com.server.auditor.ssh.client.synchronization;

/**
 * Posted after login, so the screens showing the account header read it again.
 */
public class ResetHeaderEvent {
}
