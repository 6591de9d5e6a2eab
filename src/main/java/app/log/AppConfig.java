package app.log;

/**
 * What the app hands to AppLog's init: its app id and channel, and the name of the stats file that
 * keeps the ids across restarts (AppLog puts "applog_stats" into a blank one).
 */
public class AppConfig {
    private final String appId;
    private final String channel;
    private String statsName;

    public AppConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getStatsName() {
        return statsName;
    }

    public void setStatsName(String statsName) {
        this.statsName = statsName;
    }
}
