/*
 * Callback fired once the user accepts the user policy.
 */
package demo.policy;

public interface IUserRightDialogListenner {
	abstract void onUserAgree();		//用户同意用户政策
}
