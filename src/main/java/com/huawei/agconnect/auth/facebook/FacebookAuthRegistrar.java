/*
 * Registers the Facebook provider with the AGConnect component system as a single AuthApi
 * component named "Facebook". Its creator and its activity lifecycle both point at the
 * FacebookAuthImpl singleton, so results forwarded by the lifecycle reach the same login callback.
 */
package com.huawei.agconnect.auth.facebook;

import com.huawei.agconnect.api.component.Component;
import com.huawei.agconnect.api.component.ComponentRegistrar;
import com.huawei.agconnect.auth.api.AuthApi;

import java.util.ArrayList;
import java.util.List;

public class FacebookAuthRegistrar implements ComponentRegistrar {

    /**
     * Registers the Facebook auth component.
     *
     * @return component list
     */
    @Override
    public List<Component<?>> getComponents() {
        List<Component<?>> components = new ArrayList<>();
        Component<?> authComponent = new Component.Builder()
            .setName("Facebook")
            .setApi(AuthApi.class)
            .setCreator(new Component.ComponentFactory<AuthApi>() {
                @Override
                public AuthApi create() {
                    // Returns the shared singleton rather than a new object, so state set during
                    // login stays visible to the lifecycle hook.
                    return FacebookAuthImpl.getInstance();
                }
            })
            .setActivityLifecycle(FacebookAuthImpl.getInstance()).build();
        components.add(authComponent);
        return components;
    }
}
