/*
 * Reads an XML dictionary definition and writes source text derived from it for several targets: a
 * C++ header and implementation, a Java class, a Lua table and a C++ tag parser for cMessage. Kdg
 * runs either as a Maven goal through execute(), with its settings injected into the m-prefixed
 * fields, or from the command line through main, which fills the same fields from arguments. Both
 * paths call validate first, which sets the mode list, input file and output directory, and then
 * execute_internal, which calls loadXML before any generator. loadXML fills four shared lists and
 * the name, id and ver strings; each generator only reads them, builds one String and hands it to
 * output_file. An item's position in its list becomes its numeric id in every generated language.
 */
package kdg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers the class as the Maven goal "generate"; Maven calls execute(), while main gives the
 * same flow without Maven.
 */
@Mojo(name = "generate")
public class Kdg extends AbstractMojo
{
    /**
     * Comma-separated modes such as "cpp,lua"; injected by Maven or taken from the first
     * command-line argument.
     */
    @Parameter
    private String                      mModeList;
    @Parameter
    private String                      mInputFileName;
    /**
     * Only the parent directory of this path is used and the file name part is ignored; when it is
     * null, the input file's directory is used instead.
     */
    @Parameter
    private String                      mOutputFileName;
    /**
     * Result of splitting mModeList; set by validate and read by execute_internal.
     */
    private String[] mModes;
    public static void main( String[] args ) {
        final Kdg kdg = new Kdg();

        // validate either returns true or throws, so generation runs only after all checks and the
        // output directory setup have passed.
        if (kdg.validate(args)) {
            kdg.execute_internal();
        }
    }

    /**
     * Checks arguments and settings and prepares mInputFile and mOutputPath. A null args means the
     * fields were already injected by Maven, so argument parsing is skipped and only the checks
     * run. With two arguments the output follows the input; a third names a file whose directory
     * receives the output.
     */
    private boolean validate(String[] args) {
        if(args!=null) {
            if(args.length != 3 && args.length != 2){
                throw new IllegalArgumentException("Usage: <java|cpp|lua|rsmc|all> <inputfile> [outpufile]");
            }
            mModeList      = args[0];
            mInputFileName = args[1];
            if(args.length==3){
                mOutputFileName = args[2];
            }else{
                mOutputFileName = null;
            }
        }
        // The limit of -1 keeps trailing empty pieces, so "cpp," gives "cpp" and "", and the empty
        // mode is rejected by the loop below instead of being dropped silently.
        mModes = mModeList.split(",", -1 );
        for(String mode: mModes) {
            // Matching is exact and case-sensitive, so "CPP", or " lua" with a leading space,
            // fails here.
            if ( !Arrays.asList(mAllowedModes).contains(mode)) {
                throw new UnsupportedOperationException("mode \"" + mode + "\" is not supported");
            }
        }
        mInputFile    = new File(mInputFileName);
        // isFile is false for both missing paths and directories, and both end in the exception in
        // the else branch.
        if(mInputFile.isFile()){
            if( ! mInputFile.canRead() ){
                throw new IllegalArgumentException("Cannot open \"" + mInputFileName + "\" for reading");
            }
            if(mOutputFileName==null) {
                // Example: input "defs/app.xml" gives the absolute path of "defs"; with output
                // "out/gen/x.h", the else branch gives the absolute path of "out/gen".
                mOutputPath = mInputFile.getAbsoluteFile().getParent();
            } else {
                File outputFile = new File(mOutputFileName);
                mOutputPath   = outputFile.getAbsoluteFile().getParent();
            }
            System.out.println( "Output pathis \"" +  mOutputPath);
            // mkdirs creates any missing parents and just returns false when the directory already
            // exists, so existing output paths pass.
            new File(mOutputPath).mkdirs();
        } else {
            throw new IllegalArgumentException("File \"" + mInputFileName + "\" does not exist");
        }
        return true;
    }

    /**
     * Runs generators for the chosen modes after loading the XML once. "all" anywhere in the list
     * runs all four and ignores the other entries; otherwise modes run in the order given, and a
     * repeated mode runs again and rewrites its files.
     */
    private void execute_internal() {
        loadXML();
        if (Arrays.asList(mModes).contains("all") ){
            toCPP();
            toJava();
            toLua();
            toRSMC();
        } else {
            for (String mode: mModes ) {
                // The string switch maps a mode to an index and the int switch dispatches it;
                // "all" never reaches here and validate has rejected unknown strings, so -1 only
                // falls through both switches.
                int modeIndex = -1;
                switch(mode){
                    case "cpp"  : modeIndex = 0; break;
                    case "java" : modeIndex = 1; break;
                    case "lua"  : modeIndex = 2; break;
                    case "rsmc" : modeIndex = 3; break;
                }
                switch(modeIndex){
                  case 0:
                    toCPP();
                    break;
                  case 1:
                    toJava();
                    break;
                  case 2:
                    toLua();
                    break;
                  case 3:
                    toRSMC();
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the first tag whose name equals TagName ignoring case, or -1 when none
     * matches. That index is the tag's position in aTagList, which is the id every generator
     * assigns to it.
     */
    private int find_meta_tag_id(String TagName)
    {
        int ret_val = -1;
        for(int i = 0; i < aTagList.size(); i++)
        {
            if(TagName.compareToIgnoreCase(aTagList.get(i).Name) == 0)
            {
                ret_val = i;
                break;
            }
        }

        return ret_val;
    }

    /**
     * Writes <name>dict.h, a class holding message, tag and enum enumerations plus static
     * dictionary declarations, and <name>dict.cc, which defines the tag, message and meta tables
     * and links them into one dictionary definition. Message and tag enumerators carry no explicit
     * values, so their C++ values are their list positions, which the trailing comments show.
     */
    private void toCPP()
    {
        String text = "#ifndef _"+name+"_DICT_H_\n"+
                "#define _"+name+"_DICT_H_\n\n"+
                "#include \"kourier.h\"";
        text += "\n\nclass "+name+"\n{\npublic:\n\tenum "+name+"_MsgID\n\t{";
        for(int i=0; i<aMsgList.size(); i++)
        {
            text += "\n\t\t"+aMsgList.get(i).Name+",//"+i;
        }
        text += "\n\t};";

        text += "\n\n\tenum "+name+"_TagID\n\t{";
        for(int i=0; i<aTagList.size(); i++)
        {
            text += "\n\t\t"+aTagList.get(i).Name+",//"+i;
        }
        text += "\n\t};";

        for(int i=0; i<aEnumList.size(); i++)
        {
            text += "\n\n\tenum "+aEnumList.get(i).Name+"\n\t{";
            for(int k=0; k<aEnumList.get(i).Enums.size(); k++)
            {
                // Value enums copy each XML value as the enumerator's initializer; mask enums
                // (Mask true) leave values to C++, so they count from zero, matching the k in the
                // comment.
                if(aEnumList.get(i).Mask == false)
                {
                    text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+" = "+aEnumList.get(i).Enums.get(k).Value+",";
                }
                else
                {
                    text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+",//"+k;
                }
            }
            text += "\n\t};";
        }

        // The header text is copied here before text is reused for the .cc content.
        String h_file = text;

        h_file += "\n\n\tstatic const KourierDictDef *DictDef;\n\tstatic const uint8_t dictID;\n\tstatic const uint8_t dictVer;\n};\n\n#endif";
        text  = "#include \""+name.toLowerCase()+"dict.h\"";
        text += "\n\nconst uint8_t "+name+"::dictID = "+id+";";
        text += "\nconst uint8_t "+name+"::dictVer = "+ver+";";

        text += "\n\nconst KourierTagDef "+name.toLowerCase()+"_tag_list[] = {";
        for(int i = 0; i < aTagList.size(); i++)
        {
            text    += "\n\t{ "+name+"::"+aTagList.get(i).Name+",KTag::"+aTagList.get(i).Type+"},";
        }
        text    += "\n};\n\n";

        // A req_ array is emitted only for messages that list tags, and the message table below
        // uses "0, 0" for the others, so no table entry names an array that was not written.
        // Example: message Ping with tags A and B in dictionary N gives "const uint8_t req_ping[]
        // = { N::A,N::B};".
        for(int i = 0; i < aMsgList.size(); i++)
        {
            if(aMsgList.get(i).Tags.isEmpty() == false)
            {
                if(aMsgList.get(i).Tags.size()==1)
                {
                    text    += "\nconst uint8_t req_"+aMsgList.get(i).Name.toLowerCase()+"[] = { "+name+"::"+aMsgList.get(i).Tags.get(0)+" };";
                }
                else
                {
                    text    += "\nconst uint8_t req_"+aMsgList.get(i).Name.toLowerCase()+"[] = { ";
                    for(int k = 0; k < aMsgList.get(i).Tags.size(); k++)
                    {
                        if((k+1)==aMsgList.get(i).Tags.size())
                        {
                            text    += name+"::"+aMsgList.get(i).Tags.get(k)+"};";
                        }
                        else
                        {
                            text    += name+"::"+aMsgList.get(i).Tags.get(k)+",";
                        }
                    }
                }
            }
        }

        text    += "\n\nconst KourierMsgDef "+name.toLowerCase()+"_msg_list[] = {";
        for(int i = 0; i < aMsgList.size(); i++)
        {
            if(aMsgList.get(i).Tags.isEmpty() == true)
            {
                text    += "\n\t{ "+name+"::"+aMsgList.get(i).Name+", 0, 0 },";
            }
            else
            {
                text    += "\n\t{ "+name+"::"+aMsgList.get(i).Name+",sizeof(req_"+aMsgList.get(i).Name.toLowerCase()+"), req_"+aMsgList.get(i).Name.toLowerCase()+" },";
            }
        }
        text    += "\n};\n";

        // Same pattern for meta entries, with arrays named req_meta_ plus the lower-cased meta
        // tag.
        for(int i = 0; i < aMetaList.size(); i++)
        {
            if(aMetaList.get(i).Tags.isEmpty() == false)
            {
                text += "\nconst uint8_t req_meta_"+aMetaList.get(i).Tag.toLowerCase()+"[] = { ";
                for(int k = 0; k < aMetaList.get(i).Tags.size(); k++)
                {
                    if((k+1)!=aMetaList.get(i).Tags.size())
                    {
                        text += name+"::"+aMetaList.get(i).Tags.get(k)+",";
                    }
                    else
                    {
                        text += name+"::"+aMetaList.get(i).Tags.get(k)+"};";
                    }
                }
            }
        }

        text += "\n\nconst KourierMetaDef "+name.toLowerCase()+"_meta_list[] = {";
        for(int i = 0; i < aMetaList.size(); i++)
        {
            if(aMetaList.get(i).Tags.isEmpty() == true)
            {
                text += "\n\t{"+name+"::"+aMetaList.get(i).Tag+",0,0},";
            }
            else
            {
                text += "\n\t{"+name+"::"+aMetaList.get(i).Tag+",sizeof(req_meta_"+aMetaList.get(i).Tag.toLowerCase()+"),req_meta_"+aMetaList.get(i).Tag.toLowerCase()+"},";
            }
        }
        text += "\n};";

        // The table lengths are computed by the C++ compiler with sizeof, so they always match the
        // emitted tables, but they are stored in uint8_t.
        text += "\n\nconst uint8_t "+name.toLowerCase()+"_tag_list_len = sizeof("+name.toLowerCase()+"_tag_list) / sizeof(KourierTagDef);";
        text += "\nconst uint8_t "+name.toLowerCase()+"_msg_list_len = sizeof("+name.toLowerCase()+"_msg_list) / sizeof(KourierMsgDef);";
        text += "\nconst uint8_t "+name.toLowerCase()+"_meta_list_len = sizeof("+name.toLowerCase()+"_meta_list) / sizeof(KourierMetaDef);";

        text += "\n\nconst KourierDictDef "+name.toLowerCase()+"_dict_def = {";
        text += "\n\t"+name+"::dictID,";
        text += "\n\t"+name+"::dictVer,";
        text += "\n\t"+name.toLowerCase()+"_msg_list_len,";
        text += "\n\t"+name.toLowerCase()+"_tag_list_len,";
        text += "\n\t"+name.toLowerCase()+"_meta_list_len,";
        text += "\n\t"+name.toLowerCase()+"_msg_list,";
        text += "\n\t"+name.toLowerCase()+"_tag_list,";
        text += "\n\t"+name.toLowerCase()+"_meta_list";
        text += "\n};";

        text += "\n\nconst KourierDictDef * "+name+"::DictDef = &"+name.toLowerCase()+"_dict_def;";


        this.output_file(mOutputPath+File.separator+name.toLowerCase()+"dict.h",h_file);
        this.output_file(mOutputPath+File.separator+name.toLowerCase()+"dict.cc",text);
    }

    /**
     * Writes a Java class in package kmsg.<lower-cased name> that mirrors the C++ output: enums
     * for message and tag ids, tables of KourierTagDef, KourierMsgDef and KourierMetaDef objects,
     * and a singleton whose constructor wraps the tables in a KourierDictDef.
     */
    private void toJava()
    {
        String text = "";

        String pkg_name = "kmsg."+name.toLowerCase();
        text += "\npackage " + pkg_name + ";\n";
        text += "\nimport com.kses.kmsg.kourier.*;\n" +
                "import java.util.ArrayList;\n" +
                "import java.util.Arrays;\n" +
                "import kmsg.KTag;\n";
        text += "\npublic class " + name + "\n{\n";

        // The static instance is built when the generated class loads; get() returns it.
        text += "\n\tprivate static final "+name+" m_Instance = new "+name+"();";

        text += "\n\tpublic KourierDictDef DictDef;\n" +
                "\tpublic final short dictID = " + id + ";\n" +
                "\tpublic final short dictVer = " + ver + ";\n";


        // The generated constructor reads table fields that appear later in the class text; Java
        // runs all instance field initializers before a constructor body, so they are already
        // filled.
        text += "\n\n\tpublic "+name+"()\n\t{";

        text += "\n\t\tKourierDictDef "+ name.toLowerCase() +"_dict_def = new KourierDictDef(";
        text += "\n\t\tdictID,";
        text += "\n\t\tdictVer,";
        text += "\n\t\t"+ name.toLowerCase()+ "_msg_list.length,";
        text += "\n\t\t"+ name.toLowerCase()+ "_tag_list.length,";
        text += "\n\t\t"+ name.toLowerCase()+ "_meta_list.length,";
        text += "\n\t\t"+ name.toLowerCase()+ "_msg_list,";
        text += "\n\t\t"+ name.toLowerCase()+ "_tag_list,";
        text += "\n\t\t"+ name.toLowerCase()+ "_meta_list";
        text += ");";

        text += "\n\n\t\t DictDef = "+ name.toLowerCase() +"_dict_def;\n\t}";
        text += "\n\n\tpublic static "+name+" get()\n\t{\n\t\treturn m_Instance;\n\t}";

        text += "\n\n\tpublic enum "+name+"_MsgID\n\t{";
        for (int i = 0; i < aMsgList.size(); i++) {
            text += "\n\t\t" + aMsgList.get(i).Name + ",//"+i;
        }
        text += "\n\t};";

        // The last tag constant ends with ";" instead of "," because the enum body continues with
        // intValue(), which returns the ordinal, so a tag's id is again its list position.
        text += "\n\n\tpublic enum "+name+"_TagID implements ITag\n\t{";
        for (int i = 0; i < aTagList.size(); i++) {
            if( (i+1) != aTagList.size()){
                text += "\n\t\t" + aTagList.get(i).Name + ",//"+i;
            } else {
                text += "\n\t\t" + aTagList.get(i).Name + ";//"+i;
            }
        }
        text +=  "\n\n\t\t@Override\n" +
                        "\t\tpublic int intValue()\n" +
                        "\t\t{\n" +
                        "\t\t\treturn ordinal();\n" +
                        "\t\t}\n" +
                        "\t};";

        text += "\n\n\tpublic  final KourierTagDef "+name.toLowerCase()+"_tag_list[] = {";
        for(int i = 0; i < aTagList.size(); i++)
        {
            text += "\n\t\tnew KourierTagDef("+name+"_TagID."+aTagList.get(i).Name+", KTag.KTagType."+aTagList.get(i).Type+"),";
        }
        text += "\n\n\t};\n";

        // The req_ lists are emitted before the message table because the table's initializers
        // refer to them; a field initializer cannot use a later field by simple name, so this
        // order is needed for the output to compile. Messages without tags get size 0 and null
        // instead.
        for(int i = 0; i < aMsgList.size(); i++)
        {
            if(aMsgList.get(i).Tags.size()!=0)
            {
                if(aMsgList.get(i).Tags.size()==1)
                {
                    text += "\n\tArrayList<ITag> req_"+aMsgList.get(i).Name.toLowerCase()+ " = new ArrayList<ITag>(Arrays.asList("+name+"_TagID." + aMsgList.get(i).Tags.get(0) + "));";
                }
                else
                {
                    text    += "\n\tArrayList<ITag> req_"+aMsgList.get(i).Name.toLowerCase()+ " = new ArrayList<ITag>(Arrays.asList(";
                    for (int k=0;k<aMsgList.get(i).Tags.size();k++)
                    {
                        if(k+1!=aMsgList.get(i).Tags.size())
                        {
                            text += name+"_TagID." + aMsgList.get(i).Tags.get(k) + ",";
                        } else
                        {
                            text += name+"_TagID." + aMsgList.get(i).Tags.get(k) + "));";
                        }
                    }
                }
            }
        }

        text += "\n\n\tpublic  final KourierMsgDef "+name.toLowerCase()+"_msg_list[] = {";
        for(int i = 0; i < aMsgList.size(); i++)
        {
            if(aMsgList.get(i).Tags.size()==0)
            {
                text += "\n\t\tnew KourierMsgDef("+name+"_MsgID."+ aMsgList.get(i).Name +".ordinal(), 0, null), ";
            }
            else
            {
                text += "\n\t\tnew KourierMsgDef("+name+"_MsgID."+ aMsgList.get(i).Name +".ordinal(), req_"+aMsgList.get(i).Name.toLowerCase()+".size(), req_"+aMsgList.get(i).Name.toLowerCase()+"), ";
            }
        }
        text += "\n\n\t};\n";

        // Meta requirement lists follow the same rule and are likewise written before the meta
        // table that uses them.
        for (int i = 0; i< aMetaList.size(); i++)
        {
            if (aMetaList.get(i).Tags.isEmpty()==false)
            {
                if(aMetaList.get(i).Tags.size()==1)
                {
                    text += "\n\tArrayList<ITag> req_meta_"+aMetaList.get(i).Tag.toLowerCase()+ " =  new ArrayList<ITag>(Arrays.asList("+name+"_TagID." + aMetaList.get(i).Tags.get(0) + "));";
                }
                else
                {
                    text += "\n\tArrayList<ITag> req_meta_"+aMetaList.get(i).Tag.toLowerCase()+ " =  new ArrayList<ITag>(Arrays.asList(";
                    for (int k=0;k<aMetaList.get(i).Tags.size(); k++)
                    {
                        if(k+1!=aMetaList.get(i).Tags.size())
                        {
                            text += name+"_TagID." + aMetaList.get(i).Tags.get(k) + ",";
                        } else
                        {
                            text += name+"_TagID." + aMetaList.get(i).Tags.get(k) + "));";
                        }
                    }
                }

            }

        }

        text += "\n\n\tKourierMetaDef "+name.toLowerCase()+"_meta_list[] = {";
        for(int i=0;i<aMetaList.size();i++)
        {
            if(aMetaList.get(i).Tags.isEmpty()==true)
            {
                // A meta entry is keyed by the ordinal of its tag in the TagID enum, not by a meta
                // position.
                text += "\n\t\tnew KourierMetaDef("+name+"_TagID."+ aMetaList.get(i).Tag +".ordinal(), 0, null ),";
            } else
            {
                text += "\n\t\tnew KourierMetaDef("+name+"_TagID."+ aMetaList.get(i).Tag +".ordinal(), req_meta_"+ aMetaList.get(i).Tag.toLowerCase()+".size(), req_meta_"+ aMetaList.get(i).Tag.toLowerCase() +" ),";
            }

        }
        text += "\n\t};";


        for(int i = 0; i < aEnumList.size(); i++)
        {
            text += "\n\n\tpublic enum "+aEnumList.get(i).Name+"\n\t{";
            for(int k=0; k<aEnumList.get(i).Enums.size(); k++)
            {
                // Value enums become constants with an int constructor argument; the field,
                // constructor and getMask accessor are appended only after the last constant,
                // which also closes the enum.
                if(aEnumList.get(i).Mask == false)
                {
                    if(k+1!=aEnumList.get(i).Enums.size())
                    {
                        text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+" ("+aEnumList.get(i).Enums.get(k).Value+"),";
                    }
                    else
                    {
                        text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+" ("+aEnumList.get(i).Enums.get(k).Value+");";
                        text += "\n\n\t\tprivate final int mask;";
                        text += "\n\n\t\tprivate "+aEnumList.get(i).Name+"(int mask)\n\t\t{\n\t\t\tthis.mask = mask;\n\t\t}";
                        text += "\n\n\t\tpublic int getMask()\n\t\t{\n\t\t\treturn mask;\n\t\t}";
                        text += "\n\t};";
                    }
                }
                else
                {
                    // Mask enums get plain constants, so their ordinals are the positions shown in
                    // the comments; the last one closes the enum.
                    if(k+1!=aEnumList.get(i).Enums.size())
                    {
                        text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+",//"+k;
                    }
                    else
                    {
                        text += "\n\t\t"+aEnumList.get(i).Enums.get(k).Name+"//"+k+"\n\t};";
                    }


                }
            }
        }

        text += "\n}";

        // The package name decides the subdirectory, so the file lands at <output
        // path>/kmsg/<lower-cased name>/<name>.java; mkdirs creates the levels as needed.
        File outDir = new File (mOutputPath + File.separator + pkg_name.replace(".", File.separator));
        outDir.mkdirs();

        this.output_file(outDir.getAbsolutePath()+File.separator+name+".java",text);


    }

    /**
     * Writes <lower-cased name>dict.lua, one global table of subtables mapping message and tag
     * names to their list positions, meta tag ids to themselves, and each enum's entry names to
     * their values.
     */
    private void toLua()
    {
        String text = name+" = \n{\n";
        
        text += "[\"" + name + "_MsgID" + "\"] = \n{\n";
        for(int i = 0; i < aMsgList.size(); i++)
        {
            text += "\t[\"" + aMsgList.get(i).Name + "\"] = "+ i +",\n";
        }
        text += "},\n";
        
        text += "[\"" + name + "_TagID" + "\"] = \n{\n";
        for(int i = 0; i < aTagList.size(); i++)
        {
            text += "\t[\"" + aTagList.get(i).Name + "\"] = "+ i +",\n";
        }
        text += "},\n";
        
        text += "[\"" + name + "_MetaTags" + "\"] = \n{\n";
        for(int i = 0; i < aMetaList.size(); i++)
        {
            // A meta tag name that matches no tag yields -1, giving the entry "[-1] = -1".
            int tag_id = find_meta_tag_id(aMetaList.get(i).Tag);
            text += "\t[" + tag_id + "] = "+ tag_id +",\n";
        }
        text += "},\n";
        
        for(int i = 0; i < aEnumList.size(); i++)
        {
            text += "[\"" + aEnumList.get(i).Name + "\"] = \n{\n";
            for(int k = 0; k < aEnumList.get(i).Enums.size(); k++)
            {
                if(aEnumList.get(i).Mask == false)
                {
                    text += "\t[\"" + aEnumList.get(i).Enums.get(k).Name + "\"] = " + aEnumList.get(i).Enums.get(k).Value +",\n" ;
                }
                else
                {
                    // Mask entries map to their position k, the same numbers the C++ and Java mask
                    // enums get.
                    text += "\t[\"" + aEnumList.get(i).Enums.get(k).Name + "\"]= " + k +",\n" ;
                }
            }
            text += "},\n";
        }
        
        text += "}\n";

        this.output_file(mOutputPath+File.separator+name.toLowerCase()+"dict.lua",text);
    }

    /**
     * Writes message_dict.cc, whose name does not depend on the dictionary name, holding
     * cMessage::parseTags and cMessage::showTag. parseTags compares the tag name text with each
     * known tag in turn, ignoring case, converts the value text by the tag's type and adds the
     * resulting tag; showTag prints a tag's name from its id.
     */
    private void toRSMC()
    {
        String text;

        text  = "#include <string.h>\n";
        text += "#include <stdlib.h>\n";
        text += "#include <stdint.h>\n";
        text += "#include \"message.h\"\n";

        text += "bool cMessage::parseTags(char * tag_str)\n{\n";
        text += "   char * tag_id = NULL;\n";
        text += "   char * tag_val = NULL;\n";
        text += "   uint32_t temp_u32;\n";
        text += "   uint16_t temp_u16;\n";
        text += "   uint8_t temp_u8;\n";
        text += "   float   temp_float;\n\n";
        text += "   extract_pairs(tag_str,tag_id,tag_val);\n\n";

        for(int i = 0; i < aTagList.size(); i++)
        {
            // The first tag opens the chain with "if" and every later one with "else if", so the
            // final "else" below catches names that match none.
            if(i==0)
            {
                text    += "   if (";
            }
            else
            {
                text    += "   else if (";
            }
            text += " strcasecmp(tag_id,\""+aTagList.get(i).Name+"\")==0)\n   {\n";
            if(aTagList.get(i).Type.compareTo("KT_STRING")==0)
            {
                text += "      mKMsg->addTag(KTagFactory::createKTag("+name+"::"+aTagList.get(i).Name+",tag_val));\n";
            }
            else if(aTagList.get(i).Type.compareTo("KT_NULL") == 0)
            {
                text += "      mKMsg->addTag(KTagFactory::createKTag(" + name + "::" + aTagList.get(i).Name + "));\n";
            }
            else if(aTagList.get(i).Type.compareTo("KT_UINT32")==0)
            {
                // Integer values are read as hexadecimal by strtoul with base 16, so "1F" becomes
                // 31; the 16- and 8-bit forms cast the result down, keeping only the low bits.
                text += "     temp_u32 = strtoul(tag_val,NULL,16);\n     mKMsg->addTag(KTagFactory::createKTag("+name+"::"+aTagList.get(i).Name+",temp_u32));\n";
            }
            else if(aTagList.get(i).Type.compareTo("KT_UINT16")==0)
            {
                text += "     temp_u16 = (uint16_t)strtoul(tag_val,NULL,16);\n     mKMsg->addTag(KTagFactory::createKTag("+name+"::"+aTagList.get(i).Name+",temp_u16));\n";
            }
            else if(aTagList.get(i).Type.compareTo("KT_UINT8")==0)
            {
                text += "     temp_u8 = (uint8_t)strtoul(tag_val,NULL,16);\n     mKMsg->addTag(KTagFactory::createKTag("+name+"::"+aTagList.get(i).Name+",temp_u8));\n";
            }
            else if(aTagList.get(i).Type.compareTo("KT_FLOAT")==0)
            {
                text += "     temp_float = atof(tag_val);\n     mKMsg->addTag(KTagFactory::createKTag("+name+"::"+aTagList.get(i).Name+",temp_float));\n";
            }
            else
            {
                // Any other type, such as KT_BYTES, only prints a warning; its branch is still
                // emitted with an empty body, so the name matches but no tag is added.
                System.out.println("Unknown Tag Type: " + aTagList.get(i).Type);
            }
            text += "   }\n";

        }
        // An unknown name starts the error text on its first occurrence and appends further names
        // to it, with strncat limited to the room left in mErrStr; parseTags then returns false
        // once mTagError is set.
        text += "   else\n   {\n      if(!mTagError)\n      {\n         snprintf(mErrStr,sizeof(mErrStr),\"ERR: TAG_ERR_UNKNOWN_TAGID TAG_ERR_TAGID=%s\",tag_id);\n         mTagError = true;\n      }\n      else\n      {\n         char temp_str[64];\n         snprintf(temp_str,sizeof(temp_str),\" TAG_ERR_TAGID=%s\",tag_id);\n         strncat(mErrStr,temp_str,sizeof(mErrStr)-strlen(mErrStr)-1);\n      }\n   }\n";
        text += "   return !(mTagError);\n}\n";

        text += "void cMessage::showTag(const KTag * tag)\n{\n";
        text += "   switch(tag->getTagID())\n   {\n";
        for(int i = 0; i < aTagList.size(); i++)
        {
            text += "       case "+name+"::"+aTagList.get(i).Name+":\n          {\n";
            text += "             printf(\""+aTagList.get(i).Name+"\");\n             print_data(tag);\n             break;\n          }\n";
        }
        text += "       default:\n          {\n             printf(\"TAG_ERR_UNKNOWN_TAGID TAG_ERR_ID=%d \",tag->getTagID());\n             break;\n          }\n   }\n}\n";

        this.output_file(mOutputPath+File.separator+"message_dict.cc",text);
    }


    /**
     * Parses the input file into the shared lists and the name, id and ver strings. The lists are
     * replaced at the start, so each call begins empty. TagList and MsgList are required: if
     * either is missing, item(0) is null, the next call throws, and the outer catch reports the
     * whole file as not loadable. MetaList and TagEnum errors are caught locally, keeping whatever
     * was read before the failure.
     */
    private void loadXML()
    {
        aMsgList = new ArrayList<Msg>();
        aTagList = new ArrayList<Tag>();
        aEnumList = new ArrayList<EnumList>();
        aMetaList = new ArrayList<Meta>();


        try
        {
            // The two features set below stop the parser from fetching external entities that the
            // document declares.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the input document
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            if (mInputFile.exists()) {
                BufferedReader fileReader = new BufferedReader(new FileReader(mInputFile));

                //Read File Line By Line
                String strLine = null;
                StringBuffer fileBuffer = new StringBuffer();

                while ((strLine = fileReader.readLine()) != null) {
                    fileBuffer.append(strLine);
                    fileBuffer.append("\n");
                }

                fileReader.close();

                // The DOM is parsed from the file itself.
                Document doc = builder.parse(mInputFile);

                Element root;
                root = doc.getDocumentElement();
                // getAttribute returns an empty string when the attribute is missing, so an absent
                // name, id or ver becomes "" and is pasted as such into every output.
                name = root.getAttribute("name");
                id = root.getAttribute("id");
                ver = root.getAttribute("ver");
                System.out.println("name: "+name);
                System.out.println("id: "+id);
                System.out.println("ver: "+ver);

                // Only the first TagList is read. Without one, item(0) is null, and the outer
                // catch refuses the file.
                Element list_elem = (Element)root.getElementsByTagName("TagList").item(0);
                // getElementsByTagName searches all descendants in document order, so Tag elements
                // at any depth under the first TagList are taken, and that order fixes each tag's
                // id.
                NodeList tag_nodes = list_elem.getElementsByTagName("Tag");
                System.out.println("\nTags Count: " + tag_nodes.getLength());

                for(int i=0; i<tag_nodes.getLength(); i++)
                {
                    Element tag_elem = (Element)tag_nodes.item(i);
                    boolean tt_valid = false;
                    if ("KT_NULL".equals(tag_elem.getAttribute("type").trim()) ||
                            "KT_STRING".equals(tag_elem.getAttribute("type").trim())||
                            "KT_UINT32".equals(tag_elem.getAttribute("type").trim())||
                            "KT_UINT16".equals(tag_elem.getAttribute("type").trim())||
                            "KT_UINT8".equals(tag_elem.getAttribute("type").trim()) ||
                            "KT_BYTES".equals(tag_elem.getAttribute("type").trim()))
                    {
                        tt_valid = true;
                    }
                    System.out.println("Tag Name: "+tag_elem.getAttribute("name") +
                            " Tag Type:"+ tag_elem.getAttribute("type"));
                    // Names and types are stored as written, untrimmed, and the type text is later
                    // pasted verbatim, for example as KTag::<type> in C++.
                    aTagList.add(new Tag(tag_elem.getAttribute("name"),tag_elem.getAttribute("type")));

                }

                list_elem = (Element)root.getElementsByTagName("MsgList").item(0);
                NodeList msg_nodes = list_elem.getElementsByTagName("Msg");
                System.out.println("\n\tMsg Count: "+msg_nodes.getLength());


                for(int i=0; i<msg_nodes.getLength(); i++)
                {
                    Element msg_elem = (Element)msg_nodes.item(i);
                    System.out.println("Msg Name: "+msg_elem.getAttribute("name"));
                    ArrayList<String> tags = new ArrayList<String>();
                    // Required tag names are kept in document order and as written.
                    NodeList req_tags = msg_elem.getElementsByTagName("ReqTag");
                    for(int j=0; j<req_tags.getLength(); j++)
                    {
                        Element req_tag = (Element)req_tags.item(j);
                        boolean tt_found = false;

                        for(int k=0; k<aTagList.size(); k++)
                        {
                            if(aTagList.get(k).Name.trim().equals(req_tag.getAttribute("name").trim()))
                            {
                                tt_found = true;
                                break;
                            }
                        }

                        tags.add(req_tag.getAttribute("name"));
                        System.out.println("\tTag Name: "+req_tag.getAttribute("name"));
                    }

                    Msg msg = new Msg(msg_elem.getAttribute("name"), tags);
                    aMsgList.add(msg);
                }

                // The meta section is optional: without a MetaList, item(0) is null, the
                // NullPointerException lands in the catch below, and aMetaList stays empty.
                try
                {
                    list_elem = (Element)root.getElementsByTagName("MetaList").item(0);
                    NodeList meta_nodes = list_elem.getElementsByTagName("Meta");
                    System.out.println("\n\tMeta Count: "+meta_nodes.getLength());


                    for(int i=0; i<meta_nodes.getLength(); i++)
                    {
                        Element meta_elem = (Element)meta_nodes.item(i);
                        System.out.println("Meta Name: "+meta_elem.getAttribute("tag"));


                        boolean tt_found = false;

                        for(int j=0; j<aTagList.size(); j++)
                        {
                            if(aTagList.get(j).Name.trim().equals(meta_elem.getAttribute("tag").trim()))
                            {
                                if(!aTagList.get(j).Type.equals("KT_NULL"))
                                    tt_found = true;
                                break;
                            }
                        }


                        ArrayList<String> reqtags = new ArrayList<String>();
                        NodeList req_tags = meta_elem.getElementsByTagName("ReqTag");
                        for(int j=0; j<req_tags.getLength(); j++)
                        {
                            Element req_tag = (Element)req_tags.item(j);
                            tt_found = false;

                            for(int k=0; k<aTagList.size(); k++)
                            {
                                if(aTagList.get(k).Name.trim().equals(req_tag.getAttribute("name").trim()))
                                    tt_found = true;
                            }

                            reqtags.add(req_tag.getAttribute("name"));
                            System.out.println("\tTag Name: "+req_tag.getAttribute("name"));
                        }

                        Meta meta = new Meta(meta_elem.getAttribute("tag"), reqtags);
                        aMetaList.add(meta);

                    }
                }
                catch (Exception err)
                {
                    System.out.println("Meta Error");
                }

                try
                {
                    {
                        // TagEnum elements are searched under the whole root, not inside a
                        // particular list.
                        NodeList enum_nodes = root.getElementsByTagName("TagEnum");
                        System.out.println("\nEnums Count: "+enum_nodes.getLength());


                        for(int i=0; i<enum_nodes.getLength(); i++)
                        {
                            Element enum_elem = (Element)enum_nodes.item(i);
                            System.out.println("Enum Name: "+enum_elem.getAttribute("name"));

                            NodeList enum_tags = enum_elem.getElementsByTagName("Tag");
                            ArrayList<Enum> enums = new ArrayList<Enum>();
                            // An entry without a value turns the whole enum into a positional mask
                            boolean kses_mask = false;

                            for(int j=0; j<enum_tags.getLength(); j++)
                            {
                                Element enum_tag = (Element)enum_tags.item(j);

                                System.out.println("\tTag Name: "+enum_tag.getAttribute("name"));
                                Enum enum_entry = new Enum(enum_tag.getAttribute("name"), enum_tag.getAttribute("value"));
                                enums.add(enum_entry);
                                // One entry with an empty or missing value makes the whole enum
                                // positional. Example: values "1", "" and "4" give Mask true, and
                                // every generator then numbers the entries 0, 1 and 2 and ignores
                                // "1" and "4".
                                if(enum_tag.getAttribute("value").equals(""))
                                    kses_mask = true;
                            }
                            EnumList enum_list = new EnumList(enum_elem.getAttribute("name"), enums, kses_mask);
                            aEnumList.add(enum_list);

                        }
                    }
                }
                catch (Exception err)
                {
                    System.out.println("Meta Error");
                }
            }
        }
        catch (Exception err)
        {
            // Wraps any parser, reader or structure error in an IllegalArgumentException that
            // keeps the cause, which stops both main and execute before any file is written.
            throw new IllegalArgumentException("Cannot load \"" + mInputFileName + "\"", err);
        }
    }

    /**
     * Writes text to filename, replacing any existing content. I/O failures are logged rather than
     * thrown, so one failed file does not stop the remaining generators. FileWriter uses the
     * platform's default character set.
     */
    private void output_file(String filename, String text)
    {
        FileWriter file = null;

        System.out.println("Writing: "+ filename);

        try
        {
            // Create file
            final File outputFile = new File(filename);
            // createNewFile returns false when the file exists; FileWriter then truncates it, so
            // the result does not matter.
            outputFile.createNewFile();

            file = new FileWriter(outputFile);
            BufferedWriter out = new BufferedWriter(file);

            out.write(text);
            //Close the output stream
            out.close();

            System.out.println("All Good");
            System.out.println("Wrote "+ filename);

        } catch (IOException ex) {
            Logger.getLogger(Kdg.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // If write throws, out is never closed, so the underlying writer is closed here; after
            // a normal run this second close has no effect.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(Kdg.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Filled by loadXML in document order; a message's index is its id in every generated file.
     */
    private ArrayList<Msg>      aMsgList;
    private ArrayList<Tag>      aTagList;
    private ArrayList<EnumList> aEnumList;
    private ArrayList<Meta>     aMetaList;
    /**
     * Root attributes name, id and ver; name is used for class, enum and file names, and id and
     * ver are pasted as numeric literals into C++ and Java.
     */
    private String              name;
    private String              id;
    private String              ver;
    /**
     * Accepted values for mModes; checked case-sensitively in validate.
     */
    private final static String[] mAllowedModes = {"all","cpp","lua","java", "rsmc"};
    private File mInputFile;
    private String mOutputPath;

    /**
     * One message: its name and the names of its required tags in document order.
     */
    public class Msg {
        public String                Name;
        public ArrayList<String>     Tags;
        public Msg(String Name, ArrayList<String> Tags) {
            this.Name = Name;
            this.Tags = Tags;
        }
    }
    /**
     * One tag definition; Type is a type name such as KT_UINT32, used verbatim by the generators.
     */
    public class Tag {
        public String Name;
        public String Type;
        public Tag(String Name, String Type) {
            this.Name = Name;
            this.Type = Type;
        }
    }
    /**
     * One meta entry: the name of the tag it belongs to and the names of the tags it requires.
     */
    public class Meta
    {
        public String                Tag;
        public ArrayList<String>     Tags;
        public Meta(String Tag, ArrayList<String> Tags) {
            this.Tag = Tag;
            this.Tags = Tags;
        }
    }
    /**
     * One named enumeration; when Mask is true, generators number the entries by position and
     * ignore their values.
     */
    public class EnumList
    {
        public String                    Name;
        public ArrayList<Enum>           Enums;
        public boolean                   Mask;
        public EnumList(String Name, ArrayList<Enum> Enums, boolean Mask) {
            this.Name  = Name;
            this.Enums = Enums;
            this.Mask  = Mask;
        }
    }
    /**
     * One enumeration entry; Value is the raw attribute text, "" when missing.
     */
    public class Enum {
        public String                    Name;
        public String                    Value;
        public Enum(String Name, String Value) {
            this.Name  = Name;
            this.Value = Value;
        }
    }


    /**
     * Maven entry point: the parameters are already injected, so validate(null) skips argument
     * parsing and goes straight to checking them.
     */
    @Override
    public void execute() {
        System.out.println("This is KDG running");
        System.out.println("mModelist=" + this.mModeList);
        System.out.println("mInputFileName=" + this.mInputFileName);
        System.out.println("mOutputFileName=" + this.mOutputFileName);
        if (validate(null)) {
            execute_internal();
        }
    }
}
