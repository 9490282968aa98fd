/*
 * Holds a client status together with its caption and drawable id for a status list row;
 * StatusItemDataAdapter treats an image id of -1 as no image. Values are fixed at construction.
 */
package sedi.android.ui;

import sedi.android.consts.ClientStatus;

public class StatusInfo {
    private ClientStatus status;
    private String statusText;
    private int statusImage;

    public StatusInfo(ClientStatus cs, String text, int imageId){
        status = cs;
        statusText = text;
        statusImage = imageId;
    }

    public ClientStatus getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getStatusImage() {
        return statusImage;
    }
}
