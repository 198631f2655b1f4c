/*
 * Spring component that stores the application context when Spring hands it over, so static code
 * without injection can fetch beans by class through getBean.
 */
package com.vmware.srm.o11n.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    /**
     * Static so that getBean works without an instance. It stays null until Spring calls
     * setApplicationContext, and getBean throws NullPointerException if called before then.
     */
    private static ApplicationContext _applicationContext;

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext)
            throws BeansException {
        _applicationContext = applicationContext;
    }

    public static <T> T getBean(final Class<T> clazz) {
        return _applicationContext.getBean(clazz);
    }
}
