/*
 * Callbacks that receive copy, share, save and open requests from message menus.
 */
package app.chat.menu;

public interface MessageActionListener {
    void saveFile(String filePath);

    void openFile(String file);

    void shareFile(String file, FileAction action);

    void copyText(String text);

    enum FileAction {
        SHARE, OPEN
    }
}
