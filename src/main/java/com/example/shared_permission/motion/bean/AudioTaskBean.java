/*
 * Carries one audio playback task: a resource given as a file path and as a Uri, the event it
 * belongs to, and a connection flag. Each field is set separately through its setter and starts
 * null or false. toString joins all four for logging.
 */
package com.example.shared_permission.motion.bean;

import android.net.Uri;

public class AudioTaskBean {

    private String resFile;
    private Uri resUri;
    private String eventName;
    private boolean isConnect;

    public AudioTaskBean() {
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * The setter and isConnect follow the JavaBean boolean pattern, so the property is named
     * connect.
     */
    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public String getResFile() {
        return resFile;
    }

    public void setResFile(String resFile) {
        this.resFile = resFile;
    }

    public Uri getResUri() {
        return resUri;
    }

    public void setResUri(Uri resUri) {
        this.resUri = resUri;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        // Null fields print as null, and the two strings sit in single quotes so empty values stay
        // visible.
        return "AudioTaskBean{" +
                "resFile='" + resFile + '\'' +
                ", resUri=" + resUri +
                ", eventName='" + eventName + '\'' +
                ", isConnect=" + isConnect +
                '}';
    }
}
