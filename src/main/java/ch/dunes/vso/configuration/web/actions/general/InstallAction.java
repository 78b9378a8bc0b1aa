/*
 * Handles the upload and installation of plugin or app archives in two steps. accept() checks the
 * upload, then either installs it at once or, for an app that carries a EULA, copies it to a
 * temporary file and returns "accept" so the license can be shown. execute() then installs or
 * discards that copy, depending on the cancel flag. The copy's path and the original file name
 * pass between the two requests through the tempFile and tempFileName properties. install() hands
 * the file to InstallApp, turns each returned ConfigurationError into a user message by severity,
 * reloads the plugin configuration and deletes the file.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.io.FileHelper;
import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.InstallApp;
import ch.dunes.vso.configuration.web.commons.general.VSOAPPInstaller;
import ch.dunes.vso.sdk.conf.ConfigurationError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * install component
 */
public class InstallAction extends BaseAction {

  private static Logger log = LoggerFactory.getLogger( InstallAction.class );
  private static final long serialVersionUID = 1L;
  /**
   * Uploaded file as bound from the request; its client-side name and content type arrive
   * separately through setFileToInstallFileName and setFileToInstallContentType.
   */
  private File fileToInstall;
  private String fileName;
  private String contentType;
  private String inputText;
  private String eulaText;
  /**
   * Path of the copy made in accept(); execute() receives it back from the request, so it is
   * checked with isInstallTempFile before any delete or install.
   */
  private String tempFile;
  private String tempFileName;
  /**
   * Only the exact string "true" counts as a refused EULA; null or any other value goes on to
   * installation.
   */
  private String cancel;
  public String getCancel()
  {
    return cancel;
  }

  public void setCancel(String cancel)
  {
    this.cancel = cancel;
  }

  public String getTempFileName()
  {
    return tempFileName;
  }

  public void setTempFileName(String tempFileName)
  {
    this.tempFileName = tempFileName;
  }

  public String getTempFile()
  {
    return tempFile;
  }

  public void setTempFile(String tempFile)
  {
    this.tempFile = tempFile;
  }

  public String getEulaText()
  {
    return eulaText;
  }

  public void setEulaText(String eulaText)
  {
    this.eulaText = eulaText;
  }

  public String getInputText()
  {
    return inputText;
  }

  public void setInputText( String inputText )
  {
    this.inputText = inputText;
  }

  /**
   * @param fileToInstall
   *            the fileToInstall to set
   */
  public void setFileToInstall( File fileToInstall )
  {
    this.fileToInstall = fileToInstall;
  }

  /**
   * @return the fileToInstall
   */
  public File getFileToInstall()
  {
    return fileToInstall;
  }

  public String getFileToInstallFileName()
  {
    return fileName;
  }

  public void setFileToInstallFileName( String fileName )
  {
    this.fileName = fileName;
  }

  public String getFileToInstallContentType()
  {
    return contentType;
  }

  public void setFileToInstallContentType( String contentType )
  {
    this.contentType = contentType;
  }

  /**
   * Method is called, when user wants to upload a plugin.
   * 
   * If the uploaded file is an app with a EULA, it is copied to a temporary
   * file and this method returns "accept". Otherwise the file is installed
   * directly, or "error" is returned if the upload is not valid.
   * 
   * @return the action result
   * @throws Exception if reading, copying or installing the file fails
   */
  public String accept() throws Exception
  {
    // Set before the checks so every outcome, error or not, renders the same page.
    setTemplatePath( "installAccept.jsp" );
    String returnString = SUCCESS;
    // Checks run in order and the first match wins: no file but non-empty input text gives "not
    // found", no file and no text gives "select a file", then the suffix check and the read check
    // follow.
    if ( getFileToInstall() == null && getInputText() != null && getInputText().length() > 0 )
    {
      addMessage( Message.ERROR, getText( "general.file.notfound" ) );
      returnString = ERROR;
    }
    else if ( getFileToInstall() == null )
    {
      addMessage( Message.ERROR, getText( "general.select.file" ) );
      returnString = ERROR;
    }
    else if ( !getFileToInstallFileName().endsWith( ConfigurationUtils.PLUGIN_SUFFIX )
        && !getFileToInstallFileName().endsWith( ConfigurationUtils.APP_SUFFIX ) )
    {
      addMessage( Message.ERROR, getText( "general.file.type" ) );
      returnString = ERROR;
    }
    else if ( !getFileToInstall().canRead() )
    {
      addMessage( Message.ERROR, getText( "general.file.cannot.read" ) );
      returnString = ERROR;
    }
    else if ( fileName.endsWith( ConfigurationUtils.APP_SUFFIX ) )
    {
      // A null EULA means the app has no license to accept, so it is installed straight away.
      eulaText = VSOAPPInstaller.getEula( new FileInputStream( getFileToInstall() ) );
      if ( eulaText == null )
      {
        log.warn( "No EULA found for " + getFileToInstallFileName() );
        returnString = install( getFileToInstall(), getFileToInstallFileName() );
      }
      else
      {
        // The prefix and suffix must match what isInstallTempFile expects, or execute() will
        // reject the copy as not found.
        File newFile = File.createTempFile( "installTemp", ".tmp" );
        FileHelper.copyFile( getFileToInstall(), newFile );
        tempFile = newFile.getPath();
        tempFileName = getFileToInstallFileName();
        // Nothing is installed yet; the copy waits until execute() runs after the EULA is
        // answered.
        returnString = "accept";
      }
    } 
    else
    {
      returnString = install( getFileToInstall(), getFileToInstallFileName() );
    }
    return returnString;
  }

  /**
   * Installs the previously stored temporary file unless the user refused the EULA.
   */
  @Override
  public String execute() throws Exception
  {
    log.debug("Executing InstallAction");
    assertMethodIsNotGet();
    // A request without tempFile makes this constructor throw NullPointerException before any
    // check runs.
    File installFile = new File(tempFile);
    String returnString = SUCCESS;
    //Check if user refused EULA
    if(getCancel() != null && getCancel().equals("true"))
    {
      addMessage( Message.WARNING, getText( "general.install.save.license.refuse") );
      // On refusal the copy is deleted only if it passes the temp-file check, so a path outside
      // the temp directory is never deleted.
      if ( isInstallTempFile( installFile ) )
      {
        installFile.delete();
      }
    }
    else if ( !isInstallTempFile( installFile ) )
    {
      addMessage( Message.ERROR, getText( "general.file.notfound" ) );
      returnString = ERROR;
    }
    else
    {
      // The original upload name is passed because the copy's own name is only installTemp...tmp.
      returnString = install(installFile, tempFileName);
    }
    return returnString;
  }

  /**
   * Canonical paths resolve ".." and links before comparing. With java.io.tmpdir at /tmp,
   * /tmp/installTemp42.tmp passes, /tmp/sub/installTemp42.tmp fails because its parent is
   * /tmp/sub, and /tmp/other.tmp fails the prefix test.
   */
  public static boolean isInstallTempFile( File file ) throws IOException
  {
    File tempDir = new File( System.getProperty( "java.io.tmpdir" ) ).getCanonicalFile();
    File canonical = file.getCanonicalFile();
    String name = canonical.getName();
    return tempDir.equals( canonical.getParentFile() ) && name.startsWith( "installTemp" ) && name.endsWith( ".tmp" );
  }
  
  private String install(File installFile, String installFileName) throws FileNotFoundException, IOException
  {
    String returnString = SUCCESS;
    log.info("Installing file: " + installFileName );
    // Called outside the try block, so exceptions from the installer reach the caller and the file
    // is not deleted on that path; a null or empty list counts as success.
    List< ConfigurationError > infoLines = InstallApp.installAppFile( installFile , installFileName );
    try {
      if( infoLines == null || infoLines.size() == 0 )
      {
        addMessage( Message.NOTICE, getText( "general.install.save.success" ) );
      }
      else
      {
        // Any Error entry turns the result into ERROR, while warnings and notices only add
        // messages. For example, [Warning, Error] posts a warning and an error, then returns
        // ERROR.
        for ( ConfigurationError ce : infoLines )
        {
          if ( ce.severity == ConfigurationError.Severity.Error )
          {
            addMessage( Message.ERROR, ce.description );
            log.error( "Error when installing file " + installFileName + " " + ce.description );
            returnString = ERROR;
          }
          else if ( ce.severity == ConfigurationError.Severity.Warning )
          {
            addMessage( Message.WARNING, ce.description );
            log.info( "Warning when installing file " + installFileName + " " + ce.description );
          }
          else
          {
            addMessage( Message.NOTICE, ce.description );
            log.info( "Installing file " + installFileName + " " + ce.description );
          }
        }
      }
      // Reloads the SDK configuration elements and the plugin configuration so the newly installed
      // content takes effect, then stores the configuration back.
      VSOConfiguration config = getConfig();
      config.getSdkLoader().loadConfigurationElements();
      config.initPluginsConfiguration();
      setConfig( config );
    }
    catch (IllegalStateException e)
    {
      installFile.delete();
      return "logout";
    }
    //Remove the installed file to avoid garbage
    installFile.delete();
    return returnString;
  }
}
