// Stand-in for the platform's report extension plugin: afterQuery may replace the queried DataSet.
package kd.bos.entity.plugin;

import kd.bos.event.AfterQueryEvent;

public class Plugin {

    public void afterQuery(AfterQueryEvent event) {
    }
}
