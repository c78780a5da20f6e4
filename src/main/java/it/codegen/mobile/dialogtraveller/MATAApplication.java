package it.codegen.mobile.dialogtraveller;

import android.app.Application;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="YOUR_ACRA_FORM_KEY")
public class MATAApplication extends Application {

	@Override
	public void onCreate() {
		
		super.onCreate();
		// make sure initialiseLibrary is called before any other calls to the library
		LocationLibrary.initialiseLibrary(getBaseContext(), 60 * 1000, 2 * 60 * 1000, "it.codegen.mobile.dialogtraveller");
        ACRA.init(this);
		
	}
	
}
