/*
 * Lazily created singleton holding the most recently constructed MainReactModule, so native
 * callbacks can reach its promises; getMainReactModule returns null until a module exists.
 */
package com.solrania.xygx;

public class MainReactManager {

    private static MainReactManager instance;

    public static MainReactManager getInstance(){
        if(null == instance)
            instance = new MainReactManager();
        return instance;
    }

    private MainReactModule mainReactModule;

    public MainReactModule getMainReactModule() {
        return mainReactModule;
    }

    public void setMainReactModule(MainReactModule mainReactModule) {
        this.mainReactModule = mainReactModule;
    }
}
