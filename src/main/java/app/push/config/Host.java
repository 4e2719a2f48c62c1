/*
 * Describes one push endpoint with a fixed port and name set at construction, plus an enabled
 * flag, token and host name that can change later. The host name is resolved lazily on first read,
 * from a process-wide override or the current environment, and then cached per instance.
 */
package app.push.config;

import java.util.Map;

public class Host implements Cloneable {
    public static final String defaultHost = DefaultHosts.DEV_HOST;
    /**
     * Shared by every instance; a later change reaches only instances whose host has not yet been
     * resolved or set.
     */
    public static String overrideHost;
    public static String testHost = "push-test.example";
    private ClientConfig config;
    private boolean enabled = ConnectionStatus.enabledByDefault;
    private boolean active = true;
    private String host;
    private String name;
    private int port;
    private String token;

    public Host(Map<String, Integer> map, int port, String name, ClientConfig config) {
        init(map, port, name, config);
    }

    private void init(Map<String, Integer> map, int port, String name, ClientConfig config) {
        this.port = port;
        this.name = name;
        this.config = config;
    }

    public static final void setOverrideHost(String host) {
        overrideHost = host;
    }

    // An explicit override wins; otherwise the host depends on the environment.
    public static final String resolveHost() {
        // Read the static field once so the null check and the return see the same value.
        String override = overrideHost;
        if (override != null) {
            return override;
        }
        if (Env.isSandbox()) {
            return "sandbox.xmpush.xiaomi.com";
        }
        if (Env.isDev()) {
            return defaultHost;
        }
        return "app.chat.xiaomi.net";
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public byte[] getPayload() {
        return null;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHost() {
        // Resolved at most once per instance until setHost replaces it; setHost(null) makes the
        // next call resolve again.
        if (this.host == null) {
            this.host = resolveHost();
        }
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }
}
