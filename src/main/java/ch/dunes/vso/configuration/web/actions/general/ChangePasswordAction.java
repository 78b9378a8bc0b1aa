/*
 * Changes the logged-in user's password. Struts supplies the principal through setPrincipalProxy,
 * prepare obtains the UserFactory, and execute checks the posted old password, new password and
 * confirmation in turn. Each failed check adds an error message and returns "input" at once, so
 * only the first problem is shown. The password is changed only after all checks and the strength
 * validation pass.
 */
package ch.dunes.vso.configuration.web.actions.general;

import ch.dunes.vso.configuration.web.commons.BaseAction;
import ch.dunes.vso.configuration.web.commons.Message;
import ch.dunes.vso.configuration.web.commons.login.UserFactory;

import org.apache.struts2.interceptor.PrincipalAware;
import org.apache.struts2.interceptor.PrincipalProxy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Action class for the change password page.
 * 
 */
public class ChangePasswordAction extends BaseAction implements PrincipalAware {

	private static final long serialVersionUID = 5407021194063435729L;
	private String oldPassword;
	private String newPassword;
	private String newPasswordConfirmation;
	
	/**
	 * Injected by Struts through PrincipalAware; getUserName reads the remote user from it.
	 */
	private PrincipalProxy principal;
	
	private static Logger log = LoggerFactory.getLogger(ChangePasswordAction.class);

	/**
	 * Stays null if getFactory throws in prepare; that failure is only logged.
	 */
	private UserFactory userFactory;


	public String getUserName() {
		return principal.getRemoteUser();
	}


	public void prepare() throws Exception {
		super.prepare();
		try {
			userFactory = UserFactory.getFactory();
		} catch (Exception e) {
			log.error("Cannot get user file.", e);
		}
	}

	/**
	 * Checks username and password.
	 * @param password
	 * @return
	 */
	public boolean authenticate(String password) {
		// A non-null result from the factory's authenticate counts as a match.
		return ( userFactory.authenticate(getUserName(), password) != null );		
	}
	
	/**
	 * The execute method.
	 * @return
	 */
	public String execute() {
		// assert method is post
		assertMethodIsNotGet();
				
		// Checks run in this order: old password present, old password correct, new password
		// present, confirmation present, the two new values match. Null and empty strings are
		// treated alike.
		if (getOldPassword() == null || getOldPassword().length() == 0) {
			addMessage(Message.ERROR, getText("general.change.password.old.required"));
			return "input";
		} else {
			
			if (!authenticate(getOldPassword())) {
				addMessage(Message.ERROR, getText("general.change.password.old.invalid"));
				return "input";
			}
		}
		
		if (getNewPassword() == null || getNewPassword().length() == 0) {
			addMessage(Message.ERROR, getText("general.change.password.new.required"));
			return "input";
		} else {
			if (getNewPasswordConfirmation() == null || getNewPasswordConfirmation().length() == 0) {
				addMessage(Message.ERROR, getText("general.change.password.confirmation.required"));
				return "input";			
			} else if (! getNewPassword().equals(getNewPasswordConfirmation())) {
				addMessage(Message.ERROR, getText("general.change.password.not.equal"));
				return "input";			
			}			
		}
		
		// Strength is checked only after the presence and equality checks; each reported violation
		// becomes its own error message.
		PasswordStregthValidator validator = new PasswordStregthValidatorImpl(); 
		
		try {
			validator.validateStregth(getNewPassword());
		} catch (WeakPasswordException e) {
			for (String violation: e.getViolations()) {
				addMessage(Message.ERROR, violation);
			}
			return "input";
		}
		
		try {
			// A fresh factory lookup is used here instead of the field set in prepare. Any
			// exception from it or from changePassword is shown with its localized message, and
			// the form is shown again.
			UserFactory.getFactory().changePassword(getUserName(), oldPassword, newPassword);
		} catch (Exception e) {
			log.error("Could not get UserFactory: " + e.getMessage(), e);
			addMessage(Message.ERROR, e.getLocalizedMessage());
			return "input";
		}

		addMessage(Message.NOTICE, getText("general.password.updated.successfully"));
		
		return SUCCESS;
	}

	/**
	 * Get old password.
	 * @return
	 */
	public String getOldPassword() {
		return oldPassword;
	}

	/**
	 * Set old password.
	 * @param oldPassword
	 */	
	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	/**
	 * Get new password.
	 * @return
	 */	
	public String getNewPassword() {
		return newPassword;
	}

	/**
	 * Set new password.
	 * @param newPassword
	 */	
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/**
	 * Get new password confirmation.
	 * @return
	 */	
	public String getNewPasswordConfirmation() {
		return newPasswordConfirmation;
	}

	/**
	 * Set new password confirmation.
	 * @param newPasswordConfirm
	 */	
	public void setNewPasswordConfirmation(String newPasswordConfirm) {
		this.newPasswordConfirmation = newPasswordConfirm;
	}


	@Override
	public void setPrincipalProxy(PrincipalProxy principalProxy) {
		principal = principalProxy;		
	}	
}
