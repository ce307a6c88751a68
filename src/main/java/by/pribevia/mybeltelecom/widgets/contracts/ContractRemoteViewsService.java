/*
 * Hands each binding of the contracts list widget a ContractsRemoteViewsFactory built from the
 * binding intent, which carries the contracts JSON and the widget id.
 */
package by.pribevia.mybeltelecom.widgets.contracts;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

public class ContractRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return(new ContractsRemoteViewFactory(this, intent));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
