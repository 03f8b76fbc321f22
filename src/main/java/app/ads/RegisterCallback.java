package app.ads;

import kb.sj.ads.Logger;
import kb.sj.request.RegisterListener;

class RegisterCallback implements RegisterListener
{
	final RegisterTask owner;
	
	RegisterCallback(final RegisterTask task)
	{
		owner = task;
	}
	
	@Override
	public void onRegisterResult(int tag, int result)
	{
		// Result 0 is success: request an ad now, then run the install check (1002) one second
		// later.
		if (result == 0)
		{
			Logger.logInfo(AdManager.LOG_TAG, "Register Success !!!");
			owner.owner.showAdIfAllowed();
			owner.owner.handler
					.sendEmptyMessageDelayed(owner.owner.checkInstallWhat, 1000);
		}
		else if (owner.retry)
		{
			owner.owner.handler.sendEmptyMessageDelayed(owner.owner.registerWhat,
					10 * 1000);
		}
	}

}
