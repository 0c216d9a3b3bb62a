/*
 * Stand-in for the Ayla IoT cloud SDK (com.aylanetworks.aylasdk): the template of a mail the cloud sends
 * (confirmation, password reset).
 */
package com.aylanetworks.aylasdk;

public class AylaEmailTemplate {
    String mEmailSubject;
    String mEmailTemplateId;
    String mEmailBodyHtml;

    public void setEmailSubject(String emailSubject) {
        mEmailSubject = emailSubject;
    }

    public void setEmailTemplateId(String emailTemplateId) {
        mEmailTemplateId = emailTemplateId;
    }

    public void setEmailBodyHtml(String emailBodyHtml) {
        mEmailBodyHtml = emailBodyHtml;
    }
}
