/*
 * Abstract holder of APDU specifications: lists grouped by card operation, four single specs for
 * container files, and a container count. It has no behavior, and its fields stay null until a
 * subclass constructor such as DefaultCommandSet's fills them.
 */
package cn.telvotec.apdu;

import cn.telvotec.apdu.model.ApduSpec;

import java.util.ArrayList;

public abstract class CommandSet {
    public ArrayList<ApduSpec> selectCommands;
    public ArrayList<ApduSpec> readCommands;
    public ArrayList<ApduSpec> writeCommands;

    public ArrayList<ApduSpec> verifyCommands;
    public ArrayList<ApduSpec> resetCommands;
    public ArrayList<ApduSpec> updateCommands;
    public ArrayList<ApduSpec> signCommands;
    public ArrayList<ApduSpec> decryptCommands;

    public ArrayList<ApduSpec> generateCommands;
    public ArrayList<ApduSpec> secureCommands;
    public ArrayList<ApduSpec> signatureCommands;

    public ApduSpec containerHeaderFile;
    public ApduSpec containerMapFile;
    public ApduSpec containerDataFile;
    public ApduSpec containerCountFile;

    public int containerCount;
}
