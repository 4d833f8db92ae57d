package io.summa.coligo.softphone.adapter.container;

/**
 * Header of the profile lists: name, job title, company and avatar of the user shown. The panel
 * location is the profile type the screen was opened with (1 another user, 2 own profile; the
 * edit screen passes 0), and uid is the roster id used for the favourite toggle.
 */
public class TopPanel {

    private final String userName;
    private String jobTitle;
    private final String company;
    private final String avatarURL;
    private final int panelLocation;
    private final String uid;
    private boolean isFavorite;

    public TopPanel(String userName, String jobTitle, String company, String avatarURL, int panelLocation, String uid) {
        this(userName, jobTitle, company, avatarURL, panelLocation, uid, false);
    }

    public TopPanel(String userName, String jobTitle, String company, String avatarURL, int panelLocation, String uid, boolean isFavorite) {
        this.userName = userName;
        this.jobTitle = jobTitle;
        this.company = company;
        this.avatarURL = avatarURL;
        this.panelLocation = panelLocation;
        this.uid = uid;
        this.isFavorite = isFavorite;
    }

    public String getUserName() {
        return userName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public int getPanelLocation() {
        return panelLocation;
    }

    public String getUid() {
        return uid;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
