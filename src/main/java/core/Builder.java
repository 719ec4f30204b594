package core;

import com.garteno.heartrate.ui.graph.HistoryChartActivity;

import app.core.AppComponent;
import dagger.Component;

/**
 * The history chart screen's Dagger component (DaggerBuilder is generated from it).
 */
@Component(dependencies = AppComponent.class, modules = AdRequestModule.class)
public interface Builder {
    void inject(HistoryChartActivity activity);
}
