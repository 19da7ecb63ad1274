/*
 * Collects device and app details set by callers (OS family, system name, user name, install time,
 * app label) together with a fixed version string. toString joins them with the current locale tag
 * into one line. Each value stays "unknown" or unset until its setter is called, and getPlatform
 * and getDeviceType both return the app label.
 */
package de.evmevik.survey;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SystemInfo {
    private final String version = "3.0.3 build12441";
    public String osDescription = "unknown";
    private String osName = "unknown";
    private String sysName = "unknown";
    private String userName = null; // null: none set
    private Long installedTime; // install-Time of App
    private String appLabel = "unknown";

    public String getOsName() {
        return osName;
    }

    /**
     * A non-null param is taken as is, while null triggers detection from the os.name property.
     * Example: "Windows 10" gives windows, "Mac OS X" gives mac and "Linux" gives unix/linux; a
     * name matching none leaves the earlier value.
     */
    public void setOsName(String param) {
        if (param != null) {
            this.osName = param;
        } else
            try {
                String os = System.getProperty("os.name").toLowerCase();
                if (os.contains("win")) {
                    this.osName = "windows";
                } else if (os.contains("mac")) {
                    this.osName = "mac";
                }
                if ((os.contains("nix") || os.contains("nux") || os.contains("aix"))) {
                    this.osName = "unix/linux";
                }
            } catch (Exception ex) {
                System.err.println("setOsName Exception");
                ex.printStackTrace();
            }
    }

    public String getDeviceName() {
        return sysName;
    }

    public void setSysName(String sysName) {
        this.sysName = sysName;
    }


    public String getVersion() {
        return version;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    String formatInstalledTime() {
        // An unset time gives ""; otherwise the millis are formatted as "dd.MM.yyyy HH:mm:ss" with
        // a new SimpleDateFormat on each call.
        if (installedTime == null) return "";
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        return f.format(installedTime);
    }

    public String getLocaleTag() {
        // Uses the JVM default locale, not the translator's, and an empty country leaves a
        // trailing dash such as "de-".
        Locale locale = Locale.getDefault();
        // Example: "de-DE", or "de-DE/en" when the translator's language is not "default".
        String value = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
        String language = Translator.getInstance().getLanguage();
        if (!"default".equals(language))
            value = String.format("%s/%s", value, language);
        return value;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(osName);
        // The Name part is omitted when no user name was set; the installed part is empty when no
        // install time was set.
        if (userName != null) {
            s.append(", Name: ").append(userName);
        }
        s.append(", SysName: ").append(sysName);
        s.append(", Version: ").append(getVersion());
        s.append(", installed: ").append(formatInstalledTime());
        s.append(", OS: ").append(osDescription);
        s.append(", locale: ").append(getLocaleTag());
        return s.toString();
    }

    public String getPlatform() {
        return appLabel;
    }

    public String getDeviceType() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

}
