/*
 * Saves the general miscellaneous settings. prepare() fetches the Config_General held by the
 * "general" configuration entry, and getModel() exposes that object so the action framework binds
 * request parameters onto it. execute() then writes it out with saveDunesProperties and posts a
 * notice. prepare() must run first, or cg is still null.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.ConfigurationEntry;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.VSOConfiguration;
import ch.dunes.vso.configuration.web.commons.general.Config_General;

import com.opensymphony.xwork2.ModelDriven;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiscellaneousAction extends BaseAction implements ModelDriven< Config_General >{

  private static Logger log = LoggerFactory.getLogger( MiscellaneousAction.class );
  private static final long serialVersionUID = 1L;

  private Config_General cg = null;
  
  @Override
  public void prepare() throws Exception
  {
    super.prepare();
    VSOConfiguration vc = getConfig();
    ConfigurationEntry ce = vc.getConfigurationEntry( "general" );
    // The cast requires the "general" entry to hold a Config_General; anything else raises
    // ClassCastException.
    cg = (Config_General) ce.getConfigElement();
  }

  @Override
  public String execute() throws Exception
  {
    log.debug("Executing GeneralSaveAction");
    assertMethodIsNotGet();
    cg.saveDunesProperties();
    addMessage(Message.NOTICE, getText( "general.miscellaneous.save.success" ) );
    return SUCCESS;
  }

  /* (non-Javadoc)
   * @see com.opensymphony.xwork2.ModelDriven#getModel()
   */
  @Override
  public Config_General getModel()
  {
    return cg;
  }
  
}
