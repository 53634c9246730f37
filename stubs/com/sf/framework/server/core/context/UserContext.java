// Stand-in for the maker's framework, which can't be had here: the signed-in user of this thread,
// which the caller sets as the framework's sign-in would.
package com.sf.framework.server.core.context;

import com.sf.module.authorization.domain.User;

public class UserContext {

	private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<UserContext>() {
		@Override
		protected UserContext initialValue() {
			return new UserContext();
		}
	};

	private User currentUser;

	public static UserContext getContext() {
		return CONTEXT.get();
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}
}
