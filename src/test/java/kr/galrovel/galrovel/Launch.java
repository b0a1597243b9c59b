/*
 * Prints the app's opening screen as text. The launch intent that the package manager builds from
 * the manifest names the activity class. That class is loaded by reflection and set up with the
 * intent, and its content view tree is then walked depth-first.
 */
package kr.galrovel.galrovel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the manifest's launcher activity under Robolectric and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    Application app=RuntimeEnvironment.getApplication();
    Intent intent=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher=Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity=Robolectric.buildActivity(launcher,intent).setup().get();
    System.out.println(launcher.getSimpleName()+" ("+activity.getTitle()+")");
    print(activity.findViewById(android.R.id.content),"");
  }

  private static void print(View view,String indent) {
    String line=indent+view.getClass().getSimpleName();
    // Views without an id are printed by class alone, since getResourceEntryName on NO_ID would
    // throw.
    if(view.getId()!=View.NO_ID) line+=" #"+view.getResources().getResourceEntryName(view.getId());
    if(view instanceof TextView) {
      TextView textView=(TextView)view;
      line+=" \""+textView.getText()+"\""+(textView.getHint()!=null?" hint \""+textView.getHint()+"\"":"");
    }
    System.out.println(line);
    // Each level is indented two more spaces, so the printout nests like the layout.
    if(view instanceof ViewGroup)
      for(int i=0; i<((ViewGroup)view).getChildCount(); i++)
        print(((ViewGroup)view).getChildAt(i),indent+"  ");
  }
}
