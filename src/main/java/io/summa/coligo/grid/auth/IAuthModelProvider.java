/*
 * Contract for adding, updating, deleting and reading the active auth model, with callback forms
 * for update, delete and get.
 */
package io.summa.coligo.grid.auth;

public interface IAuthModelProvider {
    void addModel(AuthModel model);
    AuthModel updateModel(AuthModel model);
    void updateModel(AuthModel model, AuthModelProviderCallback callback);
    void deleteModel();
    void deleteModel(AuthModelProviderCallback callback);
    AuthModel getActiveModel();
    void getActiveModel(AuthModelProviderCallback callback);
    AuthModel fetchActiveModel();
}
