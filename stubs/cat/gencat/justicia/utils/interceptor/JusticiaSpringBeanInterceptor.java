// Stand-in for the maker's utility library (not served by any registry): builds the Spring context once
// and autowires each intercepted EJB when it is created.
package cat.gencat.justicia.utils.interceptor;

import javax.annotation.PostConstruct;
import javax.interceptor.InvocationContext;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class JusticiaSpringBeanInterceptor {

    private static AnnotationConfigApplicationContext context;

    @PostConstruct
    public void autowire(InvocationContext ic) throws Exception {
	synchronized (JusticiaSpringBeanInterceptor.class) {
	    if (context == null) {
		context = new AnnotationConfigApplicationContext("cat.gencat.justicia.epsig.bc");
	    }
	}
	context.getAutowireCapableBeanFactory().autowireBean(ic.getTarget());
	ic.proceed();
    }
}
