/*
 * Saves the component registry settings and switches the authentication provider to "cafe".
 * prepare() takes the properties object from the session under "cafe.properties", creating and
 * storing one if absent, so bound values persist across requests in a session. validate() checks
 * the registry's SSL certificate and the service id format. execute() writes the properties file
 * under a class-wide lock, reloads it, sets the provider, installs a fresh
 * Config_ComponentRegistry, checks the certificate again and imports or updates the certificate
 * alias. Domain mismatch and expiry are recorded as warnings in validationErrors, while an
 * untrusted chain or a connection failure becomes an action error.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.crypto.validation.CertChainValidator;
import ch.dunes.crypto.validation.CertChainValidatorResult;
import ch.dunes.net.SSLCertificateGetter;
import ch.dunes.util.StringUtil;
import ch.dunes.util.VSOPathConstants;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.ValidationElement;
import ch.dunes.vso.configuration.web.commons.authentication.Config_ComponentRegistry;

import com.vmware.o11n.configuration.VcoConfiguration;
import com.vmware.o11n.configuration.authentication.VcoServiceComponentRegistryProperties;
import com.vmware.o11n.security.JSSECACertsCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.SSLException;

import org.apache.struts2.interceptor.SessionAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VcacComponentRegistryConfigurationAction
 *
 * Save Action for the component registry configuration
 *
 */
public class VcacComponentRegistryConfigurationAction extends BaseAction implements SessionAware {

    private static final long serialVersionUID = 1L;

    private VcoServiceComponentRegistryProperties vcoServiceProperties;

    private List<ValidationElement> validationErrors;

    private static final Logger LOGGER = LoggerFactory.getLogger(VcacComponentRegistryConfigurationAction.class);

    /**
     * Static, so every instance shares it; only its write side is used, serializing writes of the
     * properties file across concurrent requests.
     */
    private static final ReadWriteLock writeLock = new ReentrantReadWriteLock();

    @Override
    public void prepare() throws Exception
    {
        if(getSession()!=null)
        {
            vcoServiceProperties = (VcoServiceComponentRegistryProperties) getSession().get("cafe.properties");

            if(vcoServiceProperties == null)
            {
                vcoServiceProperties = new VcoServiceComponentRegistryProperties();
                getSession().put("cafe.properties", vcoServiceProperties);
            }
        }
        else
        {
            // Without a session a new object is used for each request, and bound values are not
            // kept.
            vcoServiceProperties = new VcoServiceComponentRegistryProperties();
        }

        // Recreated on every request before super.prepare(), so warnings never carry over from an
        // earlier request.
        validationErrors = new ArrayList<ValidationElement>();
        super.prepare();
    }

    public void validate()
    {
        validationErrors.clear();

        validateComponentRegistryHost();
        validateServiceId();


    }

    /**
     * Validates that the Service ID, if set, is a UUID String.
     * An error is added to the actionErrors if bad formatted Service ID is found.
     */

    private void validateServiceId()
    {
        try
        {
            // A blank service id is accepted. A malformed one such as "abc" makes UUID.fromString
            // throw IllegalArgumentException, and its message becomes an action error.
            if (StringUtil.hasText(vcoServiceProperties.getServiceId()))
            {
                UUID.fromString(vcoServiceProperties.getServiceId());
            }
        }
        catch (Exception e)
        {
            addActionError(e.getMessage());
        }



    }

    @Override
    public String execute() throws Exception
    {
        assertMethodIsNotGet();


        try
        {

            // Stored before load() so the reload reads exactly what was just written.
            storeProperties();
            vcoServiceProperties.load();

            changeAuthenticationMode();
            getAuthenticationConfig().setConfigElement(new Config_ComponentRegistry());
            // validationErrors is not cleared here, so entries from validate() in the same request
            // also count; only domain or expiry warnings block the alias import, while action
            // errors from this check do not.
            validateComponentRegistryHost();
            if(getValidationErrors().size()== 0) {
                vcoServiceProperties.importOrUpdateSslCertificateAlias(vcoServiceProperties.retrieveCurrentSslCertificateAlias());

            }

        }
        catch (Exception e)
        {
            // Any failure, including those after the file was written, is logged and reported both
            // as an action error and as a message, and returns "error" without the saved notice.
            LOGGER.error(e.getMessage(), e);
            e.printStackTrace();
            addActionError(e.getMessage());
            addMessage(Message.ERROR,e.getMessage());
            return "error";

        }
        addMessage( Message.NOTICE, getText( "general.componentregistry.saved" ) );
        return SUCCESS;
    }

    /**
     * Changes authentication mode to 'cafe'
     */
    private void changeAuthenticationMode()
    {
        try
        {
            final VcoConfiguration vco = VcoConfiguration.getVcoConfiguration(VSOPathConstants.getInstallPath());
            vco.setAuthenticationProvider("cafe");
            vco.store();
        }
        catch (IOException e)
        {
            // Wrapped unchecked so execute()'s general catch reports it.
            throw new RuntimeException("Error storing vCO configuration!", e);
        }
    }


    private void storeProperties() throws Exception
    {
        Lock lock = writeLock.writeLock();
        // Held across file creation and the whole write, and released in the outer finally even if
        // store() throws.
        lock.lock();

        try
        {
            FileOutputStream stream = null;

            try
            {
                final File propertiesFile = new File(VSOPathConstants.getCafePropertiesPath());

                if (!propertiesFile.exists())
                {
                    propertiesFile.createNewFile();
                }

                // Opening the stream truncates the file, so it ends up holding only the current
                // properties.
                stream = new FileOutputStream(propertiesFile);
                vcoServiceProperties.store(stream);
            }
            finally
            {
                // stream stays null if opening failed, so close() is skipped in that case.
                if (stream != null)
                {
                    stream.close();
                }
            }
        }
        finally
        {
            lock.unlock();
        }
    }


    /**
     * Validates the ssl certificate of the component registry. The configured
     * url is used, or if it is blank, the default url derived from the host.
     * Nothing is validated if neither is set.
     */
    private void validateComponentRegistryHost()
    {
        String compRegistryUrl = vcoServiceProperties.getComponentRegistryUrl();

        // The URL takes precedence. If it is blank and the host is "reg.example", the default URL
        // is derived from that host; if both are blank, nothing is checked or recorded.
        if (StringUtil.isBlank(compRegistryUrl))
        {
            if (!StringUtil.hasText(vcoServiceProperties.getComponentRegistryHost()))
            {
                return;
            }
            else
            {
                compRegistryUrl = vcoServiceProperties.getDefaultComponentRegistryUrlFromHost(vcoServiceProperties.getComponentRegistryHost());

            }
        }


        try
        {
            // The fetched chain is checked against the key store from JSSECACertsCache.
            CertChainValidator certValidator = new CertChainValidator(collectX509Certificates(compRegistryUrl),
                    JSSECACertsCache.getInstance().getKeyStore(),
                    null, compRegistryUrl);

            CertChainValidatorResult result = certValidator.getResult();

            if(result.isWrongDomain())
            {
                ValidationElement el = new ValidationElement(ValidationElement.WARNING);
                el.setTitle(String.format("The ssl certificate's domain(%s) does not match the componen registry's url.", result.getCertificateHostName()));
                validationErrors.add(el);
            }
            if(result.isCertificateExpired())
            {
                ValidationElement el = new ValidationElement(ValidationElement.WARNING);
                el.setTitle(String.format("The ssl certificate has expired."));
                validationErrors.add(el);
            }
            if(result.isNoChainOfTrust())
            {
                addActionError("The ssl certificate is not trusted.");
            }
        }
        catch(SSLException e)
        {
            addActionError(e.getMessage());
        }
        catch (IOException e)
        {
            addActionError(e.getMessage());
        }
        catch (Exception e)
        {
            addActionError(e.getMessage());
        }

    }

    /**
     * Collects the X509Certificate chained from the server specified by the 'urlString' parameter.
     *
     * @param urlString - server url
     * @return certificates X509Certificate array
     * @throws IOException  - can't connect to the server
     */
    private X509Certificate[] collectX509Certificates(String urlString) throws IOException, NoSuchAlgorithmException, KeyManagementException
    {
        SSLCertificateGetter getter = new SSLCertificateGetter(urlString);

        Certificate[] certs = getter.getPeerCertificates();

        // No certificates means no chain to validate, so the check stops here with an exception.
        if(certs==null || certs.length == 0)
        {
            throw new RuntimeException("Unable to retrieve componet registry's SSL certificate.");
        }

        // Only the first certificate's type is enforced; later non-X509 entries are dropped by the
        // loop, so [X509, other, X509] yields an array of two.
        if(!(certs[0] instanceof X509Certificate))
        {
            throw new IllegalArgumentException("Unable to verify component registy's certificate because it is not X509Certificate but is " + certs[0].getClass());
        }

        ArrayList<X509Certificate> tempX509certs = new ArrayList<X509Certificate>();

        for(Certificate cert:certs)
        {
            if(cert instanceof X509Certificate)
            {
                tempX509certs.add((X509Certificate) cert);
            }
        }
        X509Certificate[] x509certs = new X509Certificate[tempX509certs.size()];
        tempX509certs.toArray(x509certs);

        return x509certs;
    }


    public void setVcoServiceProperties(VcoServiceComponentRegistryProperties vcoServiceProperties) {
        this.vcoServiceProperties = vcoServiceProperties;
    }

    public VcoServiceComponentRegistryProperties getVcoServiceProperties() {
        return vcoServiceProperties;
    }



    public List<ValidationElement> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(List<ValidationElement> validationErrors) {
        this.validationErrors = validationErrors;
    }

    /**
     * Relies on prepare() having created the list.
     */
    public int getValidationErrorsSize(){
        return validationErrors.size();
    }


}
