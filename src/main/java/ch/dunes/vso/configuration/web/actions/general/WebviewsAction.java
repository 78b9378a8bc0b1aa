/*
 * Reports whether the server service is running and, only then, exposes the address of its webview
 * list page for the view to open.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebviewsAction extends BaseAction {
 

   private static Logger log = LoggerFactory.getLogger(WebviewsAction.class);
   
   private static final long serialVersionUID = 1L;
   
   private String webviewsUrl;
   private boolean serverRunning;

   @Override
   public void prepare() throws Exception {
      super.prepare();
   }

   /**
    * Rejects GET requests before checking status. Returns "success" in both cases; when the
    * service is not running webviewsUrl keeps whatever value it had, normally none.
    */
   @Override
   public String execute() throws Exception {
      log.debug("Executing WebviewsAction");
      
      assertMethodIsNotGet();
      
      if (ConfigurationUtils.getServiceStatus()==ConfigurationUtils.SERVICE_RUNNING){
    	  setServerRunning(true);
    	  // The list page path is appended directly to the webview base address.
    	  webviewsUrl = ConfigurationUtils.getWebviewAddress()+"/configurator-webview-list.html";
      } else{
    	  setServerRunning(false);
      
      }
      return "success";
   }

public String getWebviewsUrl() {
	return webviewsUrl;
}

public void setWebviewsUrl(String webviewsUrl) {
	this.webviewsUrl = webviewsUrl;
}

public boolean getServerRunning() {
	return serverRunning;
}

public void setServerRunning(boolean serverRunning) {
	this.serverRunning = serverRunning;
}
}
