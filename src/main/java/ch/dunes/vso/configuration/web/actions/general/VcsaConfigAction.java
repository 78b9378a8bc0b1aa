/*
 * A web configuration action that connects to a component manager endpoint with administrator
 * credentials and applies settings from it locally. lookup fetches certificates, SSO domains and
 * vCenter SDK URIs and caches them, with the password, in the session under keys built from cmUrl.
 * filterGroups restores that cache and searches SSO roles for the chosen domain. save reads the
 * cached password when none was posted, runs the selected configuration steps and then clears the
 * session. save and lookup catch failures and report them as validation messages instead of
 * throwing.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationBootstrap;
import ch.dunes.vso.configuration.web.commons.ValidationElement;

import com.vmware.o11n.configuration.cm.ICisService;
import com.vmware.o11n.configuration.license.ICisLicenseConfigurator;
import com.vmware.o11n.configuration.util.VcPluginHelper;
import com.vmware.o11n.security.services.ISsoConfigurationService;
import com.vmware.o11n.security.sso.util.SsoConfigHelper;
import com.vmware.o11n.security.util.KeystoreHelper;
import com.vmware.o11n.security.util.SharedBootstrap;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcsaConfigAction extends BaseAction {
   
   private static Logger log = LoggerFactory.getLogger(VcsaConfigAction.class);
   /**
    * Created on the first addValidationMessage call, so it stays null until some step reports
    * something.
    */
   private List<ValidationElement> messages = null;

   private String cmUrl;
   private String cmUsername;
   private String cmPassword;

   /**
    * Form checkboxes; each defaults to false, so save skips a step unless the request sets its
    * flag.
    */
   private Boolean importCertificates=Boolean.FALSE;
   private Boolean configSso=Boolean.FALSE;
   private Boolean configLicensing=Boolean.FALSE;
   private Boolean configVcPlugin=Boolean.FALSE; 
   
   
   
   // certificates keyed by thumbprint
   private Map<String,X509Certificate> certificates = new HashMap<String, X509Certificate>();
   /**
    * Immutable empty lists until lookup or filterGroups assign real results.
    */
   private List<String> ssoGroupsForDomain=Collections.<String>emptyList();
   private List<String> ssoDomains=Collections.<String>emptyList();
   private String adminGroupFilter;

   /**
    * SDK URIs of every vCenter known to the endpoint, as returned by getVcSdkUris during lookup.
    */
   private List<URI> allVcenters=Collections.<URI>emptyList();
   
   //-----SINGLE VALUES-----
   private String ssoDomain;
   /**
    * Expected in group@domain form, matching the entries filterGroups builds; "-1" means nothing
    * was selected.
    */
   private String adminGroup;
   //----------------------
   private List<String> selectedVcenters=Collections.<String>emptyList();
  
   /**
    * Default shown only when the request has no URL and the CIS service has no stored URI.
    */
   private static final String CM_URL = "https://<ip>/cm";
   private static final String CM_USERNAME = "Administrator@vsphere.local";
   /**
    * Suffixes appended to cmUrl to form session keys, so cached data for different endpoints stays
    * apart; for example "CERTS" after the URL names the certificate map.
    */
   public static final String SSO_DOMAINS="SSO_DOMAINS";
   public static final String ALL_VCENTERS="ALL_VCENTERS";
   public static final String CERTS="CERTS";


   /**
    * Fills defaults only where the request left cmUrl or cmUsername empty; a URI stored by an
    * earlier save wins over the constant, so the form shows the endpoint last saved.
    */
   @Override
   public void prepare() throws Exception {
      super.prepare();
      
      ICisService cisService = SharedBootstrap.getBean("cisService", ICisService.class);
      URI storedCmUri = cisService.getCmUri();

      if (cmUrl == null || StringUtils.isEmpty(cmUrl)) {
         
         if (storedCmUri == null) {
            cmUrl = CM_URL;
         } else {
            cmUrl = storedCmUri.toString();
         }
      }

      if (cmUsername == null || StringUtils.isEmpty(cmUsername)) {
         cmUsername = CM_USERNAME;
      } 
   }
  

   /**
    * Each message carries a type such as OK or ERROR, and the list is built lazily.
    */
   private void addValidationMessage(String title, String description, int messageType) {
      
      ValidationElement validationElement = new ValidationElement(messageType);
      validationElement.setTitle(title);
      validationElement.setDescription(description);
      if (messages == null) {
         messages = new ArrayList<ValidationElement>(); 
      }
      messages.add(validationElement);
   }
   
   /**
    * Without a posted or cached password, only an action error is added and nothing is configured.
    * Steps run in a fixed order: certificates, CM URI, SSO, licensing, plug-in. An exception in
    * any step skips the later ones, becomes an Error message, and leaves the session uncleared.
    */
   public String save() throws Exception {
      log.info("Executing VcsaConfigAction save");
      
      if (StringUtils.isEmpty(cmPassword)) {
         if (!readSessionPassword()) {
            return SUCCESS;
         }
      }
      
      try {
         ICisService cisService = SharedBootstrap.getBean("cisService", ICisService.class);
         ISsoConfigurationService ssoConfigService = SharedBootstrap.getBean(ISsoConfigurationService.class);
         if (importCertificates) {
            Set<String> cisCertificates = cisService.getCISCertificates(cmUrl, cmUsername, cmPassword);

            KeystoreHelper.importCertificates(cisCertificates);
            addValidationMessage("Certificates", "Certificates processed successfully.", ValidationElement.OK);
         }

         // Stored on every successful pass, even with no option checked, so prepare offers this
         // URL next time.
         cisService.setCmUri(URI.create(cmUrl));

         if (configSso) {
            // "-1" is the form value for no selection; the error is added but the remaining steps
            // still run.
            if (StringUtils.isEmpty(adminGroup)||"-1".equals(adminGroup)) {
               addActionError("SSO admin group can not be empty");
            } else {
               URI ssoAdminUri=cisService.getSsoAdminUri(cmUrl, cmUsername, cmPassword);
               URI ssoStsUri=cisService.getSsoStsUri(cmUrl, cmUsername, cmPassword);
               
               String[] split=adminGroup.split("@");
               SsoConfigHelper.configSso(ssoStsUri.toString(), ssoAdminUri.toString(), cmUsername, cmPassword, split[0], split[1]);
               addValidationMessage("SSO", "SSO configured successfully.", ValidationElement.OK);
            }
         }
         if (configLicensing) {
            ICisLicenseConfigurator configurator = ConfigurationBootstrap.getBean("cisLicenseConfig", ICisLicenseConfigurator.class);
            configurator.configure(cmUrl, cmUsername, cmPassword);
            addValidationMessage("Licensing", "Licensing configured successfully.", ValidationElement.OK);
         }
         if (configVcPlugin) {
            // Only the vCenters selected on the form are patched; a false result becomes an action
            // error rather than an exception.
            if (!VcPluginHelper.patchVcConfig(cmUsername, cmPassword, selectedVcenters,80)) {
               addActionError("vCenter plugin configuration failed. Check log for details!");
            } else {
               addValidationMessage("vCenter plug-in", "vCenter plug-in configured successfully.", ValidationElement.OK);
            }
         }
         
         
         // Drops the cached password and lookup data, so any further lookup or save needs the
         // password again.
         clearSession();
         
      } catch (Exception e) {
         addValidationMessage("Error", e.getMessage(), ValidationElement.ERROR);
         log.error("Lookup error", e);
      }
      return SUCCESS;
   }

   /**
    * Clears the whole session map, not only the keys this action wrote.
    */
   private void clearSession() {
      Map s = getSession();
      if (s != null) {
        s.clear();  
      }
  }

   /**
    * The password is cached under the bare cmUrl, so a URL different from the one used in lookup
    * finds nothing and yields "Password is required". Returns true only after copying the cached
    * value into cmPassword.
    */
   public boolean readSessionPassword() {
      String storedPass=(String)getSession().get(cmUrl);
      if (StringUtils.isEmpty(storedPass)) {
         addActionError("Password is required");
         return false;
      }
      cmPassword=storedPass;
      return true;
   }
   
   /**
    * Clearing here means a freshly opened form starts without cached credentials or lookup
    * results.
    */
   @Override
   public String input() throws Exception  {
      log.info("Executing VcsaConfigAction input");
      clearSession();
      return INPUT;
   }

   /**
    * Fetches all data the form needs from the endpoint and caches it; any failure is reported as
    * an Error message and the cache is left unwritten.
    */
   public String lookup() {
      log.info("Executing VcsaConfigAction lookup");
      
      if (StringUtils.isEmpty(cmPassword)) {
         if (!readSessionPassword()) {
            return SUCCESS;
         }
      }
      
      try {
         ICisService cisService = SharedBootstrap.getBean("cisService", ICisService.class);
         Set<String> cisCertificates = cisService.getCISCertificates(cmUrl, cmUsername, cmPassword);
         
         for (String c :cisCertificates) {
            //Base64 decoding
            
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(c.getBytes()));
            try {
               X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(bais);
               certificates.put(KeystoreHelper.getThumbprint(cert), cert);
            } finally {
               if (bais != null){
                  bais.close();
               }
            }
         }
        
         ssoDomains = cisService.getSsoDomains(cmUrl, cmUsername, cmPassword);
         
         allVcenters = cisService.getVcSdkUris(cmUrl, cmUsername, cmPassword);

         // Preselects the vCenters already configured, so the form reflects the current plug-in
         // state.
         selectedVcenters=VcPluginHelper.getConfiguredVcUris();
        
         // Reached only when every call above succeeded, so a partial result is never cached.
         storeSession();
         
      } catch (Exception e) {
         addValidationMessage("Error", e.getMessage(), ValidationElement.ERROR);
         log.error("Lookup error", e);
      }
      return SUCCESS;
   }
   
   /**
    * When no session map exists, a new one is created and handed to setSession so the values are
    * kept.
    */
   private void storeSession() {  
      Map<String, Object> session=getSession();
      if (session==null) {
         session=new HashMap<String, Object>();
      }
      session.put(cmUrl, cmPassword);
      session.put(cmUrl+SSO_DOMAINS, ssoDomains);
      session.put(cmUrl+ALL_VCENTERS, allVcenters);
      session.put(cmUrl+CERTS, certificates);
      setSession(session);
   }
   
   @SuppressWarnings("unchecked")
   private void restoreSession() {
      Map<String, Object> session=getSession();
      if (session==null) {
         return;
      }

      cmPassword=(String)session.get(cmUrl);
      ssoDomains=(List<String>)session.get((cmUrl+SSO_DOMAINS));
      allVcenters=(List<URI>)session.get((cmUrl+ALL_VCENTERS));
      certificates=(Map<String,X509Certificate>)session.get((cmUrl+CERTS));
   }
   
   
   /**
    * Works against the session cache filled by lookup, which supplies the password. A domain of
    * "-1" means none chosen and returns without searching. Exceptions from the role search are not
    * caught here.
    */
   public String filterGroups() {
      log.info("Executing VcsaConfigAction filterGroups");
      
      if (ssoDomain.equals("-1")) {
         return SUCCESS;
      }
      
      restoreSession();

      ICisService cisService = SharedBootstrap.getBean("cisService", ICisService.class);
      // A filter of "-1" is sent as an empty string, meaning no name restriction.
      Map<String, List<String>> ssoRoles = cisService.searchSsoRoles(cmUrl, cmUsername, cmPassword, adminGroupFilter.equals("-1") ? "" : adminGroupFilter, ssoDomain);
      ssoGroupsForDomain = new ArrayList<String>();

      if (ssoRoles != null && !ssoRoles.isEmpty()) {
         for (String domain: ssoRoles.keySet()) {
            List<String> groups=ssoRoles.get(domain);
            if (groups != null && !groups.isEmpty()) {
               for (String group: groups) {
                  ssoGroupsForDomain.add(group+"@"+domain);
               }
            }
         }
         
         return SUCCESS;
      }
      
      return SUCCESS;
      
   }
   
   
   
   // Getters and setters

   public String getCmUrl() {
      return cmUrl;
   }

   public void setCmUrl(String cmUrl) {
      this.cmUrl = cmUrl;
   }

   public Boolean getImportCertificates() {
      return importCertificates;
   }

   public void setImportCertificates(Boolean importCertificates) {
      this.importCertificates = importCertificates;
   }

   public Boolean getConfigSso() {
      return configSso;
   }

   public void setConfigSso(Boolean configSso) {
      this.configSso = configSso;
   }

   public Boolean getConfigLicensing() {
      return configLicensing;
   }

   public void setConfigLicensing(Boolean configLicensing) {
      this.configLicensing = configLicensing;
   }

   public Boolean getConfigVcPlugin() {
      return configVcPlugin;
   }

   public void setConfigVcPlugin(Boolean configVcPlugin) {
      this.configVcPlugin = configVcPlugin;
   }

   public String getCmUsername() {
      return cmUsername;
   }

   public void setCmUsername(String cmUsername) {
      this.cmUsername = cmUsername;
   }

   public String getCmPassword() {
      return cmPassword;
   }

   public void setCmPassword(String cmPassword) {
      this.cmPassword = cmPassword;
   }

   public Map<String, X509Certificate> getCertificates() {
      return certificates;
   }

   public void setCertificates(Map<String, X509Certificate> certificates) {
      this.certificates = certificates;
   }

   public List<String> getSsoDomains() {
      return ssoDomains;
   }

   
   public void setSsoDomains(List<String> ssoDomains) {
      this.ssoDomains = ssoDomains;
   }

   public List<URI> getAllVcenters() {
      return allVcenters;
   }

   public void setAllVcenters(List<URI> allVcenters) {
      this.allVcenters = allVcenters;
   }

   public List<String> getSsoGroupsForDomain() {
      return ssoGroupsForDomain;
   }

   public void setSsoGroupsForDomain(List<String> ssoGroupsForDomain) {
      this.ssoGroupsForDomain = ssoGroupsForDomain;
   }

   public String getSsoDomain() {
      return ssoDomain;
   }

   public void setSsoDomain(String ssoDomain) {
      this.ssoDomain = ssoDomain;
   }

   public List<String> getSelectedVcenters() {
      return selectedVcenters;
   }

   public void setSelectedVcenters(List<String> selectedVcenters) {
      this.selectedVcenters = selectedVcenters;
   }

   public String getAdminGroup() {
      return adminGroup;
   }

   public void setAdminGroup(String adminGroup) {
      this.adminGroup = adminGroup;
   }

   public String getAdminGroupFilter() {
      return adminGroupFilter;
   }

   public void setAdminGroupFilter(String adminGroupFilter) {
      this.adminGroupFilter = adminGroupFilter;
   }


   /**
    * Exposed under the name validationErrors, although the list also holds OK entries from
    * successful steps.
    */
   public List<ValidationElement> getValidationErrors() {
      return messages;
   }

   public void setValidationErrors(List<ValidationElement> validationErrors) {
      this.messages = validationErrors;
   }

   public int getValidationErrorsSize() {
      return messages.size();
   }

}
