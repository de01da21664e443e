package com.valbeto.valbeto.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;
import com.facebook.login.LoginManager;

import app.scoreboard.ButtonStyler;
import app.scoreboard.GroupRepository;
import app.scoreboard.ImageLoader;
import app.scoreboard.Navigator;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.valbeto.valbeto.utils.FileUtils;

/**
 * L'activité de paramètres de l'application.
 * <p>
 * Cette activité permet à l'utilisateur de changer son nom, son mot de passe
 * et sa photo de profil ainsi que de demander la suppression de son compte.
 */
public class SettingsActivity extends BaseActivity {

    // Widgets
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private Button nameButton;
    private Button passwordButton;
    private Button deleteAccountButton;
    private NetworkImageView avatarImage;

    // Other
    private File photoFile;

    /**
     * Appelée lors de la création de l'activité.
     *
     * Cette méthode se charge de faire la jonction entre les widgets
     * dans le layout XML et les variables associées dans le code. Elle
     * initialise aussi les différentes informations présentent sur
     * l'activité.
     *
     * @param savedInstanceState Permet à l'activité de retourner à un état
     *                           antérieur.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // photoFile is restored here because the camera app may run while this activity is
        // destroyed. On request code 2, onActivityResult rebuilds the output URI from this field,
        // so the value has to survive recreation.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("photoFile");
        }

        mTitle.setText(getString(R.string.title_settings));

        oldPasswordField = (EditText) findViewById(R.id.settings_editText_oldPassword);
        newPasswordField = (EditText) findViewById(R.id.settings_editText_newPassword);
        confirmPasswordField = (EditText) findViewById(R.id.settings_editText_confirmPassword);
        nameField = (EditText) findViewById(R.id.settings_editText_name);
        nameButton = (Button) findViewById(R.id.settings_button_name);
        ButtonStyler.styleButton(this, nameButton, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorButtonCornerPrimary));
        passwordButton = (Button) findViewById(R.id.settings_button_password);
        ButtonStyler.styleButton(this, passwordButton, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorButtonCornerPrimary));
        Button logoutButton = (Button) findViewById(R.id.settings_button_logout);
        ButtonStyler.styleButtonWithIcon(this, logoutButton, getResources().getColor(R.color.colorSecondary), getResources().getColor(R.color.colorButtonCornerSecondary), Color.WHITE, R.drawable.ic_logout);

        this.deleteAccountButton = (Button) findViewById(R.id.settings_button_delete);
        ButtonStyler.styleButtonWithIcon(this, this.deleteAccountButton, getResources().getColor(R.color.colorAlert), getResources().getColor(R.color.colorButtonCornerAlert), Color.WHITE, R.drawable.ic_delete);

        avatarImage = (NetworkImageView) findViewById(R.id.toolbar_image_avatar);
        // When no own profile is cached, the name field starts empty. hasNameChanged() returns
        // true whenever getMine() is null, so any text then counts as a change.
        Profile mine = GroupRepository.getInstance().getMine();
        if(mine != null) {
            nameField.setText(mine.getName());
            ImageLoader.loadImage(this, avatarImage, mine.getAvatar());
        }

        // Initialisation des boutons pour le mot de passe et le nom
        passwordButton.setEnabled(false);
        // Both buttons start disabled and dimmed to 0.4 opacity. The watchers below switch them
        // between enabled at 1.0 and disabled at 0.4.
        passwordButton.setAlpha((float) 0.4);
        nameButton.setEnabled(false);
        nameButton.setAlpha((float) 0.4);

        // Ajout des TextWatcher pour gérer l'activation des boutons
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the confirmation field has a watcher, so editing the new password field
                // alone does not refresh this button. Two empty fields count as matching.
                if (passwordsMatch()) {
                    passwordButton.setEnabled(true);
                    passwordButton.setAlpha((float) 1.0);
                } else {
                    passwordButton.setEnabled(false);
                    passwordButton.setAlpha((float) 0.4);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This runs on every keystroke. Typing the original name back disables the button
                // again.
                if (hasNameChanged()){
                    nameButton.setEnabled(true);
                    nameButton.setAlpha((float) 1.0);
                } else {
                    nameButton.setEnabled(false);
                    nameButton.setAlpha((float) 0.4);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) { }

        });

        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(getString(R.string.settings_avatar_alert_title))
                        .setNeutralButton(R.string.settings_avatar_alert_capture, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Request code 2 marks a camera capture, and onActivityResult
                                // matches on that number.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    photoFile = null;
                                    // photoFile is reset just above, so a failed creation leaves
                                    // it null. The null check below then skips the capture instead
                                    // of reusing an earlier file.
                                    try {
                                        photoFile = FileUtils.createImageFile(SettingsActivity.this);
                                    } catch (IOException ex) {
                                        // Error occurred while creating the File
                                        showErrorMessage(getString(R.string.settings_avatar_alert_fail_file));
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        // The authority is the package name plus ".fileprovider".
                                        // It must match the FileProvider declared for the app, and
                                        // onActivityResult rebuilds the same string.
                                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                                getPackageName() + ".fileprovider",
                                                photoFile);
                                        // With EXTRA_OUTPUT the camera writes the image into
                                        // photoFile instead of returning it in the result Intent.
                                        // That is why request code 2 reads the file rather than
                                        // data.
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        startActivityForResult(takePictureIntent, 2);
                                    }
                                } else {
                                    showErrorMessage(getString(R.string.settings_avatar_alert_fail_no_activity));
                                }
                                // The dialog is dismissed on every path, including both error
                                // messages.
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.settings_avatar_alert_choose, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 3 marks a gallery pick. The chosen image's URI
                                // comes back through data.getData().
                                startActivityForResult(pickIntent, 3);
                                dialogInterface.dismiss();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Retourne le layout XML correspond à l'activité.
     *
     * @return L'identifiant du layout de l'activité.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This uses the same "photoFile" key that onCreate reads back. Null is stored when no
        // capture has been started.
        outState.putSerializable("photoFile", photoFile);
    }

    /**
     * Callback réappelé lorsqu'une activité lancée avec startActivityForResult()
     * termine son exécution.
     *
     * Cette méthode va faire différentes actions en fonction du code de requête,
     * celui-ci représente que prend une photo ou bien l'envoie d'une photo.
     *
     * @param requestCode Le code de requête qui a été spécifié dans le
     *                    startActivityForResult()
     * @param resultCode Le code total de succès ou non de l'action
     * @param data Les éventuelles données supplémentaires
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result for request code 1 closes this screen through the base back handling.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            super.onBackPressed();
        }

        // Only successful camera (2) or gallery (3) results lead to an upload. Cancelled results
        // are ignored.
        if ((requestCode == 3 || requestCode == 2)
                && resultCode == RESULT_OK){
            Uri selectedImage;
            if (requestCode == 3) // On vient du callback de l'envoie d'une image
            {
                selectedImage = data.getData();
            }
            else // On vient du callback pour la prise d'une photo
            {
                // For the camera, the image is the file created before launch. photoFile must
                // therefore hold the value restored from the saved state if the activity was
                // recreated meanwhile.
                selectedImage = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", photoFile);
            }

            // On an OK response this re-fetches the own profile, stores it in GroupRepository and
            // reloads the avatar from it. A null or non-OK response does nothing here.
            ApiCallback callback = new ApiCallback(this) {
                @Override
                public void onResponseHTTP(Object o) {
                    // ApiCallback delivers an untyped Object, and this cast routes it to the
                    // GenericResponse overload below.
                    onResponseHTTP((GenericResponse) o);
                }

                public void onResponseHTTP(GenericResponse response) {
                    if (response != null && response.isOK()) {
                        ApiCallback callbackProfile = new ApiCallback(SettingsActivity.this){
                            public void onProfile(Profile profile) {
                                GroupRepository.getInstance().setMine(profile);
                                ImageLoader.loadImage(SettingsActivity.this, avatarImage, GroupRepository.getInstance().getMine().getAvatar());
                            }

                            @Override
                            public void onResponseHTTP(Object o) {
                                onProfile((Profile) o);
                            }
                        };
                        ApiManager.getInstance().getOwnProfile(callbackProfile);
                    }
                }
            };
            // uploadPhoto takes a File, so the URI is converted first. When the conversion returns
            // null, an error is shown and nothing is sent.
            File imageFile = FileUtils.getFileFromUri(this, selectedImage);
            if(imageFile != null) {
                ApiManager.getInstance().uploadPhoto(imageFile, callback);
            }
            else {
                showErrorMessage(getString(R.string.settings_avatar_alert_fail_set));
            }
        }
    }

    /**
     * Récupère si les deux mots de passes sont identiques.
     *
     * @return Un boolean indiquant si les deux mots de passes sont
     *         identiques.
     */
    private boolean passwordsMatch() {
        // Only the new and confirmation fields are compared. The old password is not checked
        // locally and is sent as typed.
        return (newPasswordField.getText().toString()).equals(confirmPasswordField.getText().toString());
    }

    /**
     * Récupère si le nom a été modifié par l'utilisateur.
     *
     * @return Un boolean indiquant si le nom a été modifié par l'utilisateur
     */
    private boolean hasNameChanged() {
        Profile profile = GroupRepository.getInstance().getMine();
        // A missing own profile counts as a change, so the name can still be submitted.
        return profile == null || !nameField.getText().toString().equals(profile.getName());
    }

    /**
     * Appelé lorsque l'utilisateur clique sur le bouton "Modifier son nom".
     *
     * Cette méthode va mettre à jour le nom de l'utilisateur s'il a été modifié.
     *
     * @param view Le bouton qui a été cliqué
     */
    public void onEditNameClicked(View view) {
        // Check si le nom a changé
        if (hasNameChanged()) {
            showLoading();
            // On envoie la mise à jour au serveur
            ApiCallback callback = new ApiCallback(this){
                // On success the returned profile replaces the cached one, RESULT_OK tells the
                // caller something changed, and the screen closes at once.
                public void onProfile(Profile profile) {
                    GroupRepository.getInstance().setMine(profile);
                    setResult(Activity.RESULT_OK);
                    hideLoading();
                    finish();
                }

                @Override
                public void onResponseHTTP(Object o) {
                    onProfile((Profile) o);
                }
            };
            Map<String, String> body = new HashMap<>();
            // The text is sent as typed under the "nickname" field, without trimming.
            body.put("nickname", nameField.getText().toString());
            showLoading();
            ApiManager.getInstance().updateNickname(body, callback);
        } else {
            showErrorMessage(getString(R.string.settings_fail));
        }
    }

    /**
     * Appelé lorsque l'utilisateur clique sur le bouton "Modifier son mot de passe".
     *
     * Cette méthode va mettre à jour le mot de passe de l'utilisateur s'il a été modifié.
     *
     * @param view Le bouton qui a été cliqué
     */
    public void onEditPasswordClicked(View view) {
        if (passwordsMatch()) {
            showLoading();
            ApiCallback callback = new ApiCallback(this){
                // Unlike the name update, the screen stays open until the user confirms the
                // dialog, and finishOnDialogOk then closes it.
                public void onProfile(Profile profile) {
                    GroupRepository.getInstance().setMine(profile);
                    setResult(Activity.RESULT_OK);
                    hideLoading();
                    showPasswordChangedDialog();
                }

                @Override
                public void onResponseHTTP(Object o) {
                    onProfile((Profile) o);
                }
            };
            Map<String, String> body = new HashMap<>();
            body.put("oldPassword", oldPasswordField.getText().toString());
            body.put("newPassword", newPasswordField.getText().toString());
            showLoading();
            ApiManager.getInstance().changePassword(body, callback);
        } else {
            showErrorMessage(getString(R.string.settings_fail));
        }
    }


    /**
     * Affiche la boîte de dialogue signalant à l'utilisateur que son mot de passe a été
     * modifié.
     */
    public void showPasswordChangedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_password_changed_title))
                .setMessage(getString(R.string.settings_password_changed_text))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finishOnDialogOk(dialog, which))
                .show();
    }

    /**
     * Ferme l'activité lorsque l'utilisateur valide la boîte de dialogue.
     */
    private void finishOnDialogOk(DialogInterface dialog, int which) {
        this.finish();
    }

    /**
     * Appelé lorsque l'utilisateur clique sur le bouton "Demander la suppression de son compte".
     *
     * Cette méthode va demander à l'API la suppression de l'utilisateur.
     *
     * @param view Le bouton qui a été cliqué
     */
    public void onDeleteAccountClicked(View view) {
        // Only the positive button triggers deletion. The negative button just dismisses the
        // dialog.
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_account_title))
                .setMessage(getString(R.string.delete_account_description))
                .setNegativeButton(R.string.delete_account_judgement, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                })
                .show();
    }

    /**
     * Tente de supprimer l'utilisateur en envoyant une requête au serveur.
     */
    public void deleteAccount() {
        ApiCallback callback = new ApiCallback(this){
            // A successful deletion response is followed by a separate logout call, which is what
            // clears the local state and redirects.
            public void onProfile(Profile profile) {
                setResult(Activity.RESULT_OK);
                logout();
            }

            @Override
            public void onResponseHTTP(Object o) {
                onProfile((Profile) o);
            }
        };
        Map<String, String> body = new HashMap<>();
        // The flag is the string "true" because the body is a string-to-string map.
        body.put("shouldDelete", "true");
        showLoading();
        ApiManager.getInstance().deleteAccount(body, callback);
    }

    /**
     * Appelé lorsque l'utilisateur clique sur le bouton "Se déconnecter".
     *
     * Cette méthode déconnecte l'utilisateur sans supprimer son compte.
     *
     * @param view Le bouton qui a été cliqué
     */
    public void onLogoutClicked(View view) {
        // This is captured so the anonymous callback can hand the activity to Navigator.
        final BaseActivity activity = this;
        ApiCallback callback = new ApiCallback(this){
            @Override
            public void onResponseHTTP(Object o) {
                onResponseHTTP((GenericResponse) o);
            }

            public void onResponseHTTP(GenericResponse response) {
                // Local state is cleared on success and on a functional error alike, so both
                // outcomes end on the home screen.
                GroupRepository.getInstance().clearAll();
                LoginManager.getInstance().logOut();
                hideLoading();
                // deleteAll must run inside a write transaction. It removes every object in the
                // default Realm, and the instance is closed after the commit.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.deleteAll();
                realm.commitTransaction();
                realm.close();
                // Redirection vers l'accueil
                Navigator.openActivity(activity, HomeYearActivity.class, true);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                GroupRepository.getInstance().clearAll();
                LoginManager.getInstance().logOut();
                hideLoading();
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.deleteAll();
                realm.commitTransaction();
                realm.close();
                // Redirection vers l'accueil
                Navigator.openActivity(activity, HomeYearActivity.class, true);
            }
        };
        showLoading();
        ApiManager.getInstance().logout(callback);
    }

    /**
     * Déconnecte l'utilisateur puis retourne à l'accueil.
     */
    public void logout() {
        final BaseActivity activity = this;
        ApiCallback callback = new ApiCallback(this){
            @Override
            public void onResponseHTTP(Object o) {
                onResponseHTTP((GenericResponse) o);
            }

            // Unlike onLogoutClicked, this path leaves the Realm database as it is.
            public void onResponseHTTP(GenericResponse response) {
                GroupRepository.getInstance().clearAll();
                LoginManager.getInstance().logOut();
                hideLoading();
                // Redirection vers l'accueil
                Navigator.openActivity(activity, HomeYearActivity.class, true);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                GroupRepository.getInstance().clearAll();
                LoginManager.getInstance().logOut();
                hideLoading();
                // Redirection vers l'accueil
                Navigator.openActivity(activity, HomeYearActivity.class, true);
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
                // A JSON error only shows a message and keeps the user on this screen.
                showErrorMessage(getString(R.string.delete_account_logout_error));
            }
        };
        showLoading();
        ApiManager.getInstance().logout(callback);
    }
}
