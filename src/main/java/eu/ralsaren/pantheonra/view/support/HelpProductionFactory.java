/*
 * Production help mapping: a resource id is read as a string through the application context,
 * while a token is returned unchanged as the URL.
 */
package eu.ralsaren.pantheonra.view.support;

import app.model.UserEntity;

import eu.ralsaren.pantheonra.PantheonRAApplication;

public class HelpProductionFactory extends HelpFactory {

    public HelpProductionFactory(UserEntity user) {
        super(user);
    }

    @Override
    public String getHelpUrl(int resourceId) {
        return PantheonRAApplication.getContext().getString(resourceId);
    }

    @Override
    public String getHelpUrl(String helpToken) {
        return helpToken;
    }
}
