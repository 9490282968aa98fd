/*
 * Stores messaging contacts as one binary file per contact, named by contact id, under a directory
 * for each driver. Those files are patched in place as messages arrive or are read.
 * setCurrentDriverId must be called before the other methods, because every path is built from
 * that static id, which stays 0 until it is set. AddContact writes a contact's whole byte image.
 * AddMessageToContact appends length-prefixed message records and rewrites header fields, and
 * MarkMessageAsRead sets one status byte. GetAllContacts and GetContact parse files back into
 * Contact objects. Failures are reported through ToastHelper instead of being thrown.
 */
package sedi.android.save_data_helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import sedi.android.messaging.Contact;
import sedi.android.messaging.MessageInfo;
import sedi.android.ui.ToastHelper;
import sedi.android.utils.linq.QueryList;
import sedi.driverclient.SeDiDriverClient;
import sedi.tinytinarytormatter.BinaryConverter;

public class ContactFileManager {
    private final static String DirectoryName = "Contacts";
    private final static String FileFormat = ".contact2";

    /**
     * Every method reads this through GetPathDir, so changing it sends all later reads and writes
     * to another driver's directory.
     */
    private static int currentDriverId;

    public static void setCurrentDriverId(int driverId) {
        currentDriverId = driverId;
    }

    /**
     * The result ends in "/" and callers add another one; java.io.File normalizes the doubled
     * separator.
     */
    private static String GetPathDir() {
        return SeDiDriverClient.Instance.getFilesDir() + "/" + DirectoryName + "/" + currentDriverId + "/";
    }

    public static void AddContact(Contact param) {
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file is overwritten with the contact's current byte image, so it replaces
            // anything appended to it earlier.
            File file = new File(GetPathDir() + "/" + Integer.toString(param.GetId()) + FileFormat);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(param.GetBytes());
            fos.close();
        } catch (Exception e) {
            ToastHelper.showError(81, e);
        }
    }

    public static void AddMessageToContact(Contact contact, MessageInfo message) {
        try {
            File dir = new File(GetPathDir());
            // Messages are only appended to a contact file that already exists; if AddContact has
            // not created it, the message is dropped without an error.
            if (!dir.exists()) return;

            File file = new File(GetPathDir() + "/" + Integer.toString(contact.GetId()) + FileFormat);
            if (!file.exists()) return;

            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            channel.position(channel.size());
            byte[] messageByte = message.GetBytes();
            // Each message goes at the end of the file as its byte length followed by its bytes,
            // so records can be walked one after another.
            channel.write(ByteBuffer.wrap(BinaryConverter.ToBinary(messageByte.length)));
            channel.write(ByteBuffer.wrap(messageByte));
            // The header fields at offsets 4 and 8 are then overwritten with the message count and
            // new-message flag taken from the in-memory Contact, so the header mirrors whatever
            // that object reports at this moment.
            channel.position(4);
            channel.write(ByteBuffer.wrap(BinaryConverter.ToBinary(contact.GetMessageCount())));
            channel.position(8);
            channel.write(ByteBuffer.wrap(BinaryConverter.ToBinary(contact.HasNewMessage())));
            channel.close();
            randomAccessFile.close();
        } catch (Exception e) {
            ToastHelper.showError(82, e);
        }
    }

    public static void MarkMessageAsRead(Contact contact, MessageInfo message) {
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()) return;

            File file = new File(GetPathDir() + "/" + Integer.toString(contact.GetId()) + FileFormat);
            if (!file.exists()) return;

            // The Contact computes where the message's record starts in the file; -1 means it was
            // not found, and nothing is written.
            int offset = contact.GetOffsetBytesFromMessage(message);
            if (offset == -1) return;

            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            channel.position(8);
            channel.write(ByteBuffer.wrap(BinaryConverter.ToBinary(contact.HasNewMessage())));
            // Only one byte changes: 0x01 goes at the message's status position inside its record,
            // after the header flag at offset 8 has been refreshed from the in-memory contact.
            channel.position(offset + message.GetStatusOffset());
            channel.write(ByteBuffer.wrap(new byte[]{(byte) 0x01}));
            channel.close();
            randomAccessFile.close();
        } catch (Exception e) {
            ToastHelper.showError(85, e);
        }
    }

    public static void RemoveContact(Contact param) {
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(GetPathDir() + "/" + Integer.toString(param.GetId()) + FileFormat);
            // A missing file is not an error; the directory is still created beforehand if absent.
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            ToastHelper.showError(86, e);
        }
    }

    public static Contact[] GetAllContacts(final boolean ReadAllData) {
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists())
                return new Contact[]{};

            QueryList<Contact> contacts = new QueryList<>();
            File[] contactsFile = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(FileFormat);
                }
            });

            for (File file : contactsFile) {
                FileInputStream fis = new FileInputStream(file);
                try {
                    // With ReadAllData the Contact parses straight from the stream; otherwise the
                    // whole file is read into one array and parsed from those bytes.
                    if (ReadAllData)
                        contacts.add(new Contact(fis));
                    else {
                        byte[] data = new byte[(int) file.length()];
                        fis.read(data);
                        contacts.add(new Contact(data));
                    }
                } finally {
                    fis.close();
                }
            }


            // Contacts come back in the order listFiles returned, which java.io does not specify.
            return contacts.toArray(new Contact[]{});


        } catch (Exception e) {
            // Any failure, even on a single file, discards the contacts read so far and returns an
            // empty array.
            ToastHelper.showError(83, e);
            return new Contact[]{};
        }
    }

    /**
     * Returns null when the directory or the file is missing or reading fails; otherwise parses
     * the full file bytes, like the non-streaming branch of GetAllContacts.
     */
    public static Contact GetContact(int id) {
        try {
            File dir = new File(GetPathDir());
            if (!dir.exists()) {
                return null;
            }
            File file = new File(GetPathDir() + "/" + Integer.toString(id) + FileFormat);

            if (!file.exists()) return null;
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            fis.close();

            return new Contact(data);
        } catch (Exception e) {
            ToastHelper.showError(84, e);
        }
        return null;
    }
}
