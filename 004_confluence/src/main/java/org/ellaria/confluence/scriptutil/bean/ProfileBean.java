/*
 * Holds one connection profile as a JAXB-mappable, serializable bean with an endpoint URL, profile
 * type, user credentials, access and refresh tokens, extra URL and header parameters, and a second
 * group of client, tenant, code and redirect fields. There is no logic beyond plain accessors and
 * a partial toString, so callers fill it through setters and read it back through getters. JAXB
 * instead reads and writes the fields directly under a profile root element.
 */
package org.ellaria.confluence.scriptutil.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * With FIELD access, JAXB binds each non-static, non-transient field as an element named after the
 * field, whatever its getters and setters do. Renaming a field therefore changes the XML element
 * name.
 */
@XmlRootElement(name ="profile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProfileBean implements Serializable {

    /**
     * Fixed at 1L so that Java serialization accepts older serialized instances after compatible
     * field changes; changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * A primitive int defaults to 0 when it is never set, so an unset identifier cannot be told
     * apart from an explicit 0.
     */
    private int ID;
    @XmlElement
    private String profileName;
    private String url;
    private String profileType;
    private String user;
    private String password;
    private String accessToken;
    private String urlParams;
    private String headerParams;
    private String refreshToken;
    /**
     * Boxed, so it may be null; unboxing it in arithmetic or a comparison with an int throws
     * NullPointerException.
     */
    private Integer expiry;

    //OneDrive properties

    private String oneDriveClientId;
    /**
     * Kept as raw text; nothing in this class parses it or relates it to expiry.
     */
    private String expiresOn;
    private String tenantId;
    private String oneDriveCode;
    private String oneDriveRedirectURI;
    private String oneDriveClientSecret;

    public void setOneDriveClientSecret(String oneDriveClientSecret) {
        this.oneDriveClientSecret = oneDriveClientSecret;
    }

    public String getOneDriveClientSecret() {
        return oneDriveClientSecret;
    }
    public void setOneDriveRedirectURI(String oneDriveRedirectURI) {
        this.oneDriveRedirectURI = oneDriveRedirectURI;
    }

    public String getOneDriveRedirectURI() {
        return oneDriveRedirectURI;
    }
    public void setOneDriveCode(String oneDriveCode) {
        this.oneDriveCode = oneDriveCode;
    }

    public String getOneDriveCode() {
        return oneDriveCode;
    }
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantId() {
        return tenantId;
    }
    public void setExpiresOn(String expiresOn) {
        this.expiresOn = expiresOn;
    }

    public String getExpiresOn() {
        return expiresOn;
    }
    public void setOneDriveClientId(String oneDriveClientId) {
        this.oneDriveClientId = oneDriveClientId;
    }

    public String getOneDriveClientId() {
        return oneDriveClientId;
    }


    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Integer getExpiry() {
        return expiry;
    }

    public void setExpiry(Integer expiry) {
        this.expiry = expiry;
    }

    
    public int getID() {
        return ID;
    }
    public void setID(int iD) {
        this.ID = iD;
    }
    public String getProfileName() {
        return profileName;
    }
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getProfileType() {
        return profileType;
    }
    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getAccessToken() {
        return accessToken;
    }
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }
    
    

    public String getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(String headerParams) {
        this.headerParams = headerParams;
    }


    
    /**
     * Joins eight fields as name=value pairs and puts a comma after each one, the last included,
     * so unset fields print as null. For example, with only profileName "a" and url "b" set, it
     * gives "profileName=a,url=b,profileType=null,...,tenantId=null,". The password, access and
     * refresh tokens, client secret, code, redirect URI, expiry, expiresOn and ID are left out.
     */
    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("profileName="+profileName).append(",");
        stringBuilder.append("url="+url).append(",");
        stringBuilder.append("profileType="+profileType).append(",");
        stringBuilder.append("user="+user).append(",");
        stringBuilder.append("urlParams="+urlParams).append(",");
        stringBuilder.append("headerParams="+headerParams).append(",");
        stringBuilder.append("oneDriveClientId="+oneDriveClientId).append(",");
        stringBuilder.append("tenantId="+tenantId).append(",");
        return stringBuilder.toString();

    }
}
