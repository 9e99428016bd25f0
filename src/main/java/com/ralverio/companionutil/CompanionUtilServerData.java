package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * Serializable. Renaming or retyping fields breaks reading of earlier serialized instances, unless
 * the serialVersionUID handling is kept in step.
 */
public class CompanionUtilServerData implements Serializable {

    // ----------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------

    /**
     * The version-ID for the current implementation of this class 
     * within this associated class loader
     *
     * For a change, there is a risk becoming unable to read older data.
     */
    private static final long serialVersionUID = 354487873334208000L;

    // ----------------------------------------------------------------------
    // member variables
    // ----------------------------------------------------------------------

    private String guid = null;
    private String name = null;
    private String ipAddress = null;
    private int    port = 0;
    private int    status = 0;
    private String runningAppName = null;
    private String connectableGameNpTitleId = null;
    /**
     * Defaults to true until discovery data says otherwise.
     */
    private boolean supportStandbyMode = true;

    /**
     * error and detailError start at 0, and only the setters change them. The constructors leave
     * them untouched.
     */
    private int error = 0;
    private int detailError = 0;

    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param guid The GUID of the server
     * @param name The name of the server
     * @param ipAddress The IP address of the server
     * @param port The port of the server
     *
     */
    CompanionUtilServerData(String guid, String name, String ipAddress, int port) {
        this.guid        = guid;
        this.name        = name;
        this.ipAddress   = ipAddress;
        this.port        = port;
        // Status 0 means no state is known. The adapter shows nothing for it.
        this.status      = 0;
        this.runningAppName = null;
        this.connectableGameNpTitleId = null;
        this.supportStandbyMode = true;
    }

    /**
     * Constructor 
     *
     * @param guid The GUID of the server
     * @param name The name of the server
     * @param ipAddress The IP address of the server
     * @param port The port of the server
     * @param status The status of the server
     */
    CompanionUtilServerData(String guid, String name, String ipAddress, int port, int status) {
        this.guid        = guid;
        this.name        = name;
        this.ipAddress   = ipAddress;
        this.port        = port;
        this.status      = status;
        this.runningAppName = null;
        this.connectableGameNpTitleId = null;
        this.supportStandbyMode = true;
    }

    // ----------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------

    /**
     * To get the NP title ID for System Companion.
     *
     * @return The NP title ID of playing which System-Companion is connectable.
     */
    public String getConnectableGameNpTitleId() {
        return connectableGameNpTitleId;
    }

    /**
     * To get the detail error code
     *
     * @return The detail error code
     */
    public int getDetailError() {
        return detailError;
    }

    /**
     * To get the error code.
     *
     * @return Error code.
     */
    public int getError() {
        return error;
    }

    boolean getSupportStandbyMode() {
        return supportStandbyMode;
    }

    /** 
     * To get a GUID of PS4.
     *
     *  @return The GUID of PS4.
     */
    String getGuid() {
        return this.guid;
    }

    /**
     * To get a IP address of PS4.
     *
     * @return The IP address of PS4.
     */
    public String getIpAddress() {
        return this.ipAddress;
    }

    /**
     * To get the name of PS4.
     *
     * @return The given name of PS4.
     */
    public String getName() {
        return this.name;
    }

    /**
     * To get a Port Number of PS4.
     *
     * @return The port number of PS4.
     */
    int getPort() {
        return this.port;
    }

    /**
     * To get the name of the running game on PS4.
     *
     * @return The name of the running game on PS4.
     */
    public String getRunningAppName() {
        return runningAppName;
    }

    /**
     * To get the status of PS4.
     *
     *  @return The status of PS4.
     */
    int getStatus() {
        return this.status;
    }

    /**
     * Is connectable to Game Companion?
     *
     * @return When playing a game that supports Game Companion:
     *         {@code true}. Otherwise: {@code false}.
     */
    public boolean isConnectableGame() {
        // Any non-null title id counts as connectable, including an empty string.
        return (this.connectableGameNpTitleId != null);
    }

    /**
     * To set the NP title ID for System Companion.
     *
     * @param npTitleId The NP title ID of playing which System-Companion is connectable.
     */
    void setConnectableGameNpTitleId(String npTitleId) {
        this.connectableGameNpTitleId = npTitleId;
    }

    /**
     * To set the detail error code.
     *
     * @param errorDetail The detail error code
     */
    void setDetailError(int errorDetail) {
        this.detailError = errorDetail;
    }

    /**
     * To set the error code
     *
     * @param error The error code.
     */
    void setError(int error) {
        this.error = error;
    }
    /**
     * To set the name of the running game on PS4.
     *
     * @param gameName The name of the running game on PS4.
     */
    void setRunningAppName(String gameName) {
        this.runningAppName = gameName;
    }

    /**
     * To set the status of PS4.
     *
     * @param status The status of PS4.
     */
    void setStatus(int status) {
        this.status = status;
    }

    void setSupportStandbyMode(boolean supportStandbyMode) {
        this.supportStandbyMode = supportStandbyMode;
    }

    @Override
    public String toString() {

        // The name, port and status fields are appended with no separator between them. Only
        // error, guid, name and address are followed by commas.
        StringBuffer s = new StringBuffer();

        s.append("error[" + this.getError() + "],");
        s.append("guid[" + this.getGuid() + "],");
        s.append("name[" + this.getName() + "],");
        s.append("address[" + this.getIpAddress() + "],");
        s.append("port[" + this.getPort() + "]");
        s.append("status[" + this.getStatus() + "]");

        // The game name is added only when it is set.
        if(this.getRunningAppName() != null) {
            s.append("gameName[" + this.getRunningAppName() + "]");
        }
        return s.toString();
    }

}
