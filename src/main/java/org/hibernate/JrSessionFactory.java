package org.hibernate;

import java.util.Collection;

import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

/**
 * Interface to hide any changes to the actual SessionFactory.
 * Implemented by CBPs.
 */
public abstract interface JrSessionFactory {

    /**
     * HibernateWrapper.wrap sets the up-to-date checker first, then the builder, and sets a
     * listener only when the builder also implements JrSessionFactoryListener.
     */
    public abstract void setUpToDate(UpdateChecker upToDate);

    public abstract void setBuilder(Builder builder);
    
    public abstract void setListener(JrSessionFactoryListener listener);

    public abstract void addEntityManagerFactory(JrEntityManagerFactory jrEntityManagerFactory);

    public abstract Collection<JrEntityManagerFactory> getEntityManagerFactories();
}
