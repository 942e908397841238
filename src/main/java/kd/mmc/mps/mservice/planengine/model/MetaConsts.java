/*
 * Holds the string keys that name business entities and their properties, plus a few separator
 * characters, a fixed one-day length in milliseconds and upper-case boolean words. The nested
 * Metas class lists entity keys, and each *Fields class lists the property keys of one record
 * type. Most field classes extend CommonFields to inherit keys such as id, name and number, and a
 * few redeclare one of those names with a different string. There are no methods and no mutable
 * state, so no call order applies and every value can be read directly through its qualified name.
 */
package kd.mmc.mps.mservice.planengine.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * MetaConsts has no instance fields: every member is a static constant or a static nested class,
 * so callers write MetaConsts.X or MetaConsts.Metas.Y. Each String and char here is initialised
 * from a literal, which makes it a compile-time constant that javac copies into every class that
 * reads it. Changing a literal therefore reaches a caller only after that caller is recompiled as
 * well.
 */
@SdkDeprecated
public class MetaConsts
{
  /**
   * The separators are declared as char, not String, so they can be passed straight to
   * String.indexOf(int) or StringBuilder.append(char). Turning DOT into a String for String.split
   * needs quoting, because a lone '.' used as a regular expression matches any character.
   */
  public static final char DOT = '.';
  public static final char COMMA = ',';
  public static final char COLON = ';';
  /**
   * NEW_LINE is the two-character pair carriage return then line feed. It is fixed here rather
   * than read from System.lineSeparator(), so text built with it has the same line endings on
   * every platform.
   */
  public static final String NEW_LINE = "\r\n";
  /**
   * SEPARATOE is the single control character U+0001, written as an octal escape, and its length
   * is 1. It is not printable, so strings joined with it can be split apart on it again, provided
   * that no joined part contains U+0001 itself.
   */
  public static final String SEPARATOE = "\001";

  /**
   * TRUE_STR and FALSE_STR are in upper case. String.equals is case-sensitive, so a stored "true"
   * matches neither constant unless the comparison uses equalsIgnoreCase.
   */
  public static final String TRUE_STR = "TRUE";
  public static final String FALSE_STR = "FALSE";

  /**
   * ONE_DAY is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. Because it is a long literal, a
   * product such as 30 * ONE_DAY = 2,592,000,000 is computed in long arithmetic. The same product
   * done in int would exceed Integer.MAX_VALUE (2,147,483,647) and wrap to a negative number.
   */
  public static final long ONE_DAY = 86400000L;

  /**
   * Metas holds entity keys, one string per business object, while the *Fields classes below hold
   * property keys. The compiler checks only the Java names of these constants, never whether a
   * string matches anything. A misspelled value therefore compiles without error.
   */
  @SdkDeprecated
  public static class Metas
  {
    /**
     * The demand and supply model keys and their _record counterparts are four distinct strings.
     * Nothing in this class links a model key to its record key, so any pairing between them is
     * made by the code that reads them.
     */
    public static final String MRPRequireBillTemplate = "mrp_demandbill_model";
    public static final String MRPSupplyBillTemplate = "mrp_supply_model";
    public static final String MRP_DEMANDBILL_RECORD = "mrp_demandbill_record";
    public static final String MRP_SUPPLY_MODEL_RECORD = "mrp_supply_model_record";

    public static final String MRPBOMBillTemplate = "mrp_bomexpand_model";
    public static final String MPSRunlog = "mps_plancaculate_log";
    /**
     * MRPResEntityMapping and MRPResDataQuery hold the identical string "mrp_billfieldtransfer".
     * Both names yield the same entity key, so once a value has been read, nothing can tell which
     * of the two constants it came from.
     */
    public static final String MRPResEntityMapping = "mrp_billfieldtransfer";
    public static final String MRPResModel = "mrp_resourceregister_cf";
    public static final String MRPResDataSource = "mrp_resource_dataconfig";
    public static final String MRPResDataQuery = "mrp_billfieldtransfer";

    public static final String WorkCalendar = "mpdm_calendar";

    public static final String RequirePriority = "mrp_demandpriority";
    public static final String PriorityLevel = "mrp_priority_type";
    public static final String MPSPlan = "mps_planprogram";
    public static final String MRPInventoryStrategy = "mrp_stocksupply_policy";
    public static final String MRPSupplyNetwork = "mrp_definitionsupply";

    /**
     * BaseData_Org and BosOrg both equal "bos_org". Code may use either name and gets the same
     * key, and switching from one to the other changes nothing at run time.
     */
    public static final String BaseData_Org = "bos_org";

    public static final String RequireCloseRecord = "mmc_require_close";

    /**
     * MFTOrder ("pom_mftorder") and OmMFTOrder ("om_mftorder") share the suffix "mftorder" but are
     * separate keys. A suffix test such as endsWith("mftorder") accepts both, so only a full
     * equals tells them apart.
     */
    public static final String PlanOrder = "mrp_planorder";
    public static final String PurReq = "pm_purapplybill";
    public static final String PurOrder = "pm_purorderbill";
    public static final String MFTOrder = "pom_mftorder";
    public static final String OmMFTOrder = "om_mftorder";
    public static final String MFTStock = "pom_mftstock";

    public static final String OrgRelation = "org_relation";
    public static final String MaterialPlanInfo = "mpdm_materialplan";
    public static final String MaterialInventoryInfo = "bd_materialinventoryinfo";

    public static final String ManuStrategyGroup = "bd_manustrategygroup";

    public static final String MaterialProductInfo = "bd_materialmftinfo";

    public static final String PDM_MANUVERSION = "pdm_manuversion";

    public static final String MPDM_WORKCENTRE = "mpdm_workcentre";

    public static final String MPSCalcDetail = "mps_calcdetail";
    /**
     * Here the string prefix and the Java name disagree: MRP_REPALCE_GLOBALOPTIMUM holds
     * "mps_repalce_globaloptimum" and MRP_BENCHMARK_MATERIALSET holds "mpdm_benchmark". Any test
     * on the prefix of the value must follow the string, not the constant's name.
     */
    public static final String MRP_REPALCE_GLOBALOPTIMUM = "mps_repalce_globaloptimum";
    public static final String MPDMMergeRule = "mpdm_mergerule";
    public static final String MPDMMergeDimension = "mpdm_mergedimension";
    public static final String MPDMMergeCycle = "mpdm_mergecycle";
    public static final String IMInvAcc = "im_inv_realbalance";
    public static final String MRPSupplyResPriority = "mrp_supplyrespriority";

    public static final String BDManustrategy = "bd_manustrategy";
    public static final String BDRequireType = "bd_requiretype";
    public static final String BDTracknumber = "bd_tracknumber";
    public static final String MaterialInfo = "bd_material";
    public static final String MeasureUnits = "bd_measureunits";
    public static final String MSPLANFlexmetricdefine = "msplan_flexmetricdefine";
    public static final String BosOrg = "bos_org";

    public static final String CollaboratePlanBill = "mrp_collaborativeorder";
    public static final String MPS_RUNCONFIG = "mps_runconfig";
    public static final String MPDMPlantag = "mpdm_plantag";
    public static final String MRP_BENCHMARK_MATERIALSET = "mpdm_benchmark";
    public static final String MPDM_REPLACEBYQTY = "mpdm_replacebyqty";
    public static final String MSPLAN_CONSISTENCY_RECORD = "msplan_consistency_record";
    public static final String MSPLAN_CONSISTENTRULETYPE = "msplan_consistentruletype";

    public static final String MPDM_REPLACEPLAN = "mpdm_replaceplan";
    public static final String MSPLAN_MATPLANSCOP = "msplan_matplanscop";
    public static final String MSPLAN_PLANSCOPE_WHS = "msplan_planscope_whs";
    public static final String MSPLAN_PLANSCOPE = "msplan_planscope";
    public static final String MRP_SIMULATEORDER = "mrp_simulateorder";
    public static final String MRP_SIMCOLORDER = "mrp_simcolorder";
    public static final String MRP_SIMULATIONDETAIL = "mrp_simulationdetail";
    public static final String MPS_PARTICLE_CALC_MRECORD = "mps_particlecalcmrecord";
    public static final String MPS_REPLACE_LOG = "mps_replacelog_record";

    public static final String MPS_REQCALC_RECORD = "mps_reqcalc_record";
  }

  /**
   * CommonFields is the base of most field classes below. A subclass inherits ID, Name, Number,
   * Status, Description, Entrys, ORG, CreateOrg and Enable, so PlanOrderFields.ID resolves to "id"
   * without declaring it again. A subclass that declares a static field with the same name hides
   * the inherited one, and javac picks the field from the class written before the dot.
   */
  @SdkDeprecated
  public static class CommonFields
  {
    public static final String ID = "id";
    public static final String Name = "name";
    public static final String Number = "number";

    public static final String Status = "status";
    public static final String Description = "description";
    /**
     * "entryentity" is repeated by MRPPlanFields.EnabledRequiresEntry and MPSRunLogFields.Entry.
     * WorkCalendarFields hides Entrys with "dateentry", so WorkCalendarFields.Entrys and
     * CommonFields.Entrys return different keys.
     */
    public static final String Entrys = "entryentity";

    public static final String ORG = "org";
    /**
     * The "createorg" string is also held by MRPPlanFields.PlanOrg, MPSRunLogFields.PlanOrg,
     * WorkCalendarFields.CreateOrgId, MaterialPlanInfoFields.CreateOrgId and
     * MaterialPlanInfoFields.BizOrgUnit. All of these resolve to the same property key.
     */
    public static final String CreateOrg = "createorg";

    public static final String Enable = "enable";
  }

  /**
   * PlanOrderFields adds the order header keys, the keys of the entry rows (the Entry_ constants)
   * and the keys of a second entry collection (Cop_Entry with its Copentry_ columns). It inherits
   * from CommonFields everything it does not redeclare, such as ID, Name, Enable and CreateOrg.
   */
  @SdkDeprecated
  public static class PlanOrderFields extends MetaConsts.CommonFields
  {
    /**
     * Number hides the inherited CommonFields.Number. PlanOrderFields.Number yields "billno",
     * while CommonFields.Number still yields "number". The same applies to Status, which is
     * "billstatus" here and "status" in the base class.
     */
    public static final String Number = "billno";

    /**
     * RequireOrg repeats the inherited ORG value "org" under a second name. Both
     * PlanOrderFields.RequireOrg and PlanOrderFields.ORG therefore resolve to the same key.
     */
    public static final String RequireOrg = "org";
    public static final String OrderType = "ordertype";
    public static final String ProductOrgUnit = "proorpurorg";
    /**
     * This has the same Java name as Metas.MaterialProductInfo but a different value. Here it is
     * the property key "material"; in Metas it is the entity key "bd_materialmftinfo". The
     * qualifying class decides which string a reference gets.
     */
    public static final String MaterialProductInfo = "material";

    public static final String MaterialAttr = "materialattr";
    public static final String OrderQty = "orderqty";
    public static final String DropQty = "dropqty";
    public static final String Status = "billstatus";
    public static final String Unit = "unit";
    public static final String Yield = "yield";
    public static final String ProductQty = "endproqty";
    public static final String SurplusQty = "surplusdropqty";

    public static final String MFTBom = "bom";
    public static final String BomExpandTime = "unfoldbomdate";
    public static final String EcnVersion = "ecnversion";
    public static final String PlanUser = "planpersonid";
    public static final String PlanDate = "orderdate";
    public static final String StartDate = "startdate";
    public static final String FinishDate = "enddate";
    public static final String EnableDate = "availabledate";

    public static final String AdviseDropTime = "advisedroptime";
    /**
     * DataGenType "datasource", MRPPlan "planprogram" and MRPCalcNumber "planoperatenum" match
     * CollaboratePlanBillFields.DataSource, PlanProgram and RunLogNum string for string. The same
     * key therefore reads these values from either record type.
     */
    public static final String DataGenType = "datasource";
    public static final String MRPPlan = "planprogram";
    public static final String MRPCalcNumber = "planoperatenum";

    public static final String Creator = "creator";
    public static final String CreateDateTime = "createtime";

    public static final String Modifier = "modifier";
    public static final String ModifyTime = "modifytime";

    public static final String DropStatus = "dropstatus";

    /**
     * DemandBill, DemandBillid, DemandSeq, DemandBillEntryid and DEMANDBILLENTITY reappear with
     * identical strings in CollaboratePlanBillFields. Code addressing these properties uses the
     * same names on both record types.
     */
    public static final String DemandBill = "demandbill";
    public static final String DemandBillid = "demandbillid";
    public static final String DemandSeq = "demandseq";
    public static final String DemandBillEntryid = "demandbillentryid";
    public static final String DEMANDBILLENTITY = "demandbillentity";
    public static final String AUXPROPERTY = "auxproperty";

    public static final String DependSourceNo = "dependsourceno";
    public static final String IsJumpOrder = "isjumporder";

    /**
     * PlanTag is the plural "plantags", as are MRPPlanFields.PlanTags,
     * MaterialPlanInfoFields.PlanTag and CollaboratePlanBillFields.PlanTag.
     * MPSRunLogFields.Plantag and MPSCalcDetailFields.Entry_PlanTag use the singular "plantag",
     * which is a different key.
     */
    public static final String PlanTag = "plantags";
    public static final String Materialplanid = "materialplanid";
    public static final String PlanMode = "planmode";
    public static final String Configuredcode = "configuredcode";
    public static final String Tracknumber = "tracknumber";
    public static final String Wbs = "wbs";
    public static final String Project = "project";
    public static final String MaterialLock = "materiallock";
    public static final String Supplier = "supplier";
    public static final String Planscope = "planscope";
    /**
     * InWarorg, InWarehouse and InWarelocation have the same strings as
     * MaterialProductInfoFields.InWarOrg, InWarehouse and InWareLocation and as the
     * CollaboratePlanBillFields fields of the same names.
     */
    public static final String InWarorg = "inwarorg";
    public static final String InWarehouse = "inwarehouse";
    public static final String InWarelocation = "inwarelocation";
    public static final String ManuVersion = "manuversion";
    /**
     * "supplyrule" is also held by MPSSupplyNetworkFields.Entry_Strategy and
     * CollaboratePlanBillFields.Supply_strategy.
     */
    public static final String Supply_strategy = "supplyrule";
    public static final String Allowdrop = "allowdrop";
    public static final String InvCollaborateId = "invCollaborateId";

    /**
     * Most Entry_ values start with "entry", but Entry_IsKeypart ("iskeypart"),
     * Entry_WastagerateFormula ("wastagerateformula") and Entry_Seq ("seq") do not. A test for
     * that prefix on the value would miss these three.
     */
    public static final String Entry_is_jumplevel = "entryisjumplevel";
    public static final String Entry_parent_material = "entryparentmaterial";
    public static final String Entry_MaterialType = "entrytype";
    public static final String Entry_Material = "entrymaterial";
    public static final String Entry_BOMVersion = "entryversion";
    public static final String Entry_AuxProperty = "entryauxproperty";
    public static final String Entry_Unit = "entryunit";
    /**
     * Entry_AmountType, Entry_AmountNumerator and Entry_AmountDenominator use the same strings as
     * MPSCalcDetailFields.ENTRY_QTYTYPE, ENTRY_QTYNUMERATOR and ENTRY_QTYDENOMINATOR.
     * MPSReplaceLogFields instead uses "qtynumerator" and "qtydenominator", without the "entry"
     * prefix.
     */
    public static final String Entry_AmountType = "entryqtytype";
    public static final String Entry_AmountNumerator = "entryqtynumerator";
    public static final String Entry_AmountDenominator = "entryqtydenominator";
    public static final String Entry_RequireQty = "entryrequireqty";
    public static final String Entry_RequireDate = "entryrequiredate";
    public static final String Entry_FixScrap = "entryfixscrap";
    public static final String Entry_ScrapRate = "entryscraprate";
    public static final String Entry_StandardQty = "entrystandqty";
    public static final String Entry_LossQty = "entrylossqty";
    public static final String Entry_SupplyType = "entrysupplytype";
    public static final String Entry_SupplyOrg = "entrysupplyorg";
    public static final String Entry_BomId = "entrybomid";
    public static final String Entry_BomEntryId = "entrybomentryid";
    public static final String Entry_EntryMode = "entrymode";
    public static final String Entry_Materialplanid = "entrymaterialplanid";
    public static final String Entry_ReplacePlan = "entryreplaceplan";
    public static final String Entry_IsReplace = "entryisreplace";
    public static final String Entry_Replacestra = "entryreplacestra";
    public static final String Entry_Replacemethod = "entryreplacemethod";
    public static final String Entry_Replacematerial = "entryreplacematerial";
    public static final String Entry_Replacepriority = "entryreplacepriority";
    public static final String Entry_Repmaterials = "entryrepmaterials";
    public static final String Entry_Repqty = "entryrepqty";
    public static final String Entry_Useratio = "entryuseratio";
    public static final String Entry_IsJumpSupply = "entryisjumpsupply";
    public static final String Entry_ReplaceRatio = "entryreplaceratio";
    public static final String Entry_IsRatioSplit = "entryisratiosplit";
    public static final String Entry_Isbyqty = "entryisbyqty";
    public static final String Entry_CpsreplaceType = "entrycpsreplacetype";
    public static final String Entry_GroupRepclass = "entrygrouprepclass";
    public static final String Entry_ReplaceGroup = "entryreplacegroup";
    public static final String Entry_DependSourceno = "entrydependsourceno";
    public static final String Entry_IsKeypart = "iskeypart";
    /**
     * ISCOMMON, ISCUSTOMIZE, ISSELECTION and ISNOTSETUP hold the same four strings as
     * MRPPlanFields.IsStandard, IsSpecial, IsChoose and IsUnrecongnise. Both classes therefore
     * address the same keys under different Java names.
     */
    public static final String ISCOMMON = "iscommon";
    public static final String ISCUSTOMIZE = "iscustomize";
    public static final String ISSELECTION = "isselection";
    public static final String ISNOTSETUP = "isnotsetup";
    /**
     * The entry-row audit keys add an "entry" prefix ("entrycreator", "entrycreatetime"). The
     * header keys Creator and CreateDateTime are plain "creator" and "createtime", so header and
     * row audit values are read through different keys.
     */
    public static final String ENTRY_CREATER = "entrycreator";
    public static final String ENTRY_CREATEDATE = "entrycreatetime";
    public static final String ENTRY_MODIFIER = "entrymodifier";
    public static final String ENTRY_MODIFYDATE = "entrymodifytime";

    public static final String Entry_WastagerateFormula = "wastagerateformula";
    public static final String Entry_Leadtime = "entryleadtime";
    public static final String Entry_Configuredcode = "entryconfiguredcode";
    /**
     * Entry_Seq is "seq", the same string as WorkCalendarFields.Entry_Seq.
     * MPSRunLogFields.Entry_Seq is "entrystepseq" instead.
     */
    public static final String Entry_Seq = "seq";
    public static final String Entry_Supplyorgunitid = "entrysupplyorgunitid";
    public static final String Entry_Warehouse = "entrywarehouse";
    public static final String Entry_Location = "entrylocation";
    public static final String Entry_Isstockallot = "entryisstockallot";
    public static final String Entry_RequireType = "entryrequiretype";
    /**
     * Cop_Entry names an entry collection separate from the one addressed by the Entry_ constants.
     * The Copentry_ constants after it all start with "copentry", so their values cannot collide
     * with the "entry"-prefixed column keys above.
     */
    public static final String Cop_Entry = "copentry";
    public static final String Copentry_Type = "copentrytype";
    public static final String Copentry_material = "copentrymaterial";

    public static final String Copentry_version = "copentryversion";
    public static final String Copentry_unit = "copentryunit";
    public static final String Copentry_qty = "copentryqty";
    public static final String Copentry_allqty = "copentryallqty";
    public static final String Copentry_operation = "copentryoperation";
    public static final String Copentry_validdate = "copentryvaliddate";
    public static final String Copentry_invaliddate = "copentryinvaliddate";
    public static final String Copentry_auxproperty = "copentryauxproperty";
    public static final String Copentry_remark = "copentryremark";
  }

  /**
   * MRPPlanFields is declared final, so no class can extend it. It inherits CommonFields and does
   * not redeclare any of its names, so ID, Name, Number and Status keep their base values. PlanOrg
   * repeats CreateOrg's "createorg" under a second name.
   */
  public static final class MRPPlanFields extends MetaConsts.CommonFields
  {
    public static final String IsGenReservations = "isgenreservations";

    public static final String PlanOrg = "createorg";
    public static final String SupplyModel = "supplymodel";
    public static final String RequireModel = "demandmodel";

    /**
     * "relativetransfer" is also the value of MPSResModelFields.Require2BOMFields.
     */
    public static final String Require2SupplyFields = "relativetransfer";
    public static final String WIPBillFields = "wipbillfields";

    public static final String TolerForward = "earlytoler";
    public static final String TolerDelay = "delaytoler";
    public static final String PlanOutlook = "planoutlook";
    /**
     * AdvanceAdjustPeriod matches MaterialPlanInfoFields.AdvanceAdjustPeriod ("allowleadtime"),
     * but the delay key differs: "allowdelaytime" here against
     * MaterialPlanInfoFields.delayAdjustPeriod "allowdelayperiod". TolerForward and TolerDelay
     * also differ from MaterialPlanInfoFields' "leadadvance" and "delaytolerance".
     */
    public static final String AdvanceAdjustPeriod = "allowleadtime";
    public static final String DelayAdjustPeriod = "allowdelaytime";

    /**
     * In this class the supply counterpart of a demand key adds "sc": "outofdate" and
     * "scoutofdate", "day" and "scday", "entryentity" and "scentryentity", "entryismrpoperat" and
     * "entryisscmrpoperat". A change to one side of a pair does not carry over to the other.
     */
    public static final String IsAllRequire = "outofdate";
    public static final String IsAllSupply = "scoutofdate";

    public static final String RequireBackDays = "day";
    public static final String SupplyBackDays = "scday";
    public static final String Outputmapping = "outputmapping";

    /**
     * These switch keys carry an "is" prefix. Yield here is "isyield", while PlanOrderFields.Yield
     * and MaterialPlanInfoFields.Yield are "yield", so the same Java name gives a different key
     * depending on the class.
     */
    public static final String LossRate = "islossrate";
    public static final String Yield = "isyield";
    public static final String Replace = "isreplace";

    public static final String isCenterWarehouse = "iscenterwarehouse";

    public static final String IsSafeStock = "issafestock";
    public static final String isReserve = "isreserve";
    public static final String ReleaseMode = "releasemode";
    public static final String OcpWeakReserve = "ocpweakreserve";

    public static final String IsStandard = "iscommon";
    public static final String IsSpecial = "iscustomize";
    public static final String IsChoose = "isselection";
    public static final String IsUnrecongnise = "isnotsetup";
    public static final String PlanTags = "plantags";
    /**
     * "ismrp" is also MPSInventoryStrategyFields.Entry_TypeIsMrp. MPS and MRP are distinct keys
     * that differ only in their middle letters.
     */
    public static final String MPS = "ismps";
    public static final String MRP = "ismrp";

    public static final String ReorderPoint = "isreorderpoint";
    public static final String InvLevel = "invlevel";
    public static final String HiLoInv = "hiloinv";
    public static final String AdjustEffectSet = "adjusteffectset";

    public static final String PriorityType2RequireFieldEntrys = "subentryentity";
    public static final String EnabledRequiresEntry = "entryentity";
    public static final String EnabledSupplysEntry = "scentryentity";
    public static final String BillSplitEntry = "rearentryentity";
    public static final String OrgSettingsEntry = "orgentryentity";
    public static final String ISNEW = "isnew";

    public static final String ORGRANG = "orgrangid_tag";
    public static final String NODEDETAILS = "mrp_nodedetails";

    /**
     * The PENTRY constants match the Entry_ keys further down, but with an extra leading "p". For
     * example, "pentrytypename" pairs with Entry_PriorityType "entrytypename", and
     * "pentryfruncondition" pairs with Entry_Condition "entryfruncondition". The two sets are
     * separate keys.
     */
    public static final String PARENTDNYID = "parentdnyid";
    public static final String PENTRYENTITY = "pentryentity";
    public static final String PENTRYTYPENAME = "pentrytypename";
    public static final String PENTRYDEMANDLOGO = "pentrydemandlogo";
    public static final String PENTRYFRUNCONDITION = "pentryfruncondition";
    public static final String PENTRYELEMENTTYPE = "pentryelementtype";
    public static final String Entry_IsRequireCalc = "entryismrpoperat";
    /**
     * Entry_RequireSource "resourceregister" and Entry_SupplySource "resourceregisters" differ
     * only by a trailing s. Dropping or adding that letter silently switches between the
     * demand-side and supply-side keys.
     */
    public static final String Entry_RequireSource = "resourceregister";
    public static final String Entry_IsSupplyCalc = "entryisscmrpoperat";
    public static final String Entry_SupplySource = "resourceregisters";
    public static final String Entry_SupplyPriority = "supplypriority";
    public static final String Entry_SupplyRes = "entrysupplyres";

    public static final String Entry_BillType = "entryentitytype";
    public static final String Entry_SplitStrategy = "adjuststrategy";
    public static final String Entry_RequireOrg = "entrydemandorg";
    public static final String Entry_InventoryStrategy = "entryinvstrategy";
    public static final String Entry_SupplyNetwork = "entrysupplynet";
    public static final String Entry_PlanScope = "entryplanscope";
    public static final String Entry_Iscomorg = "iscomorg";
    public static final String Entry_Resulttype = "resulttype";

    public static final String Entry_DemandGroup = "entrydemandgroup";
    public static final String Entry_Issptorequiremark = "issptorequiremark";

    public static final String Entry_PriorityType = "entrytypename";
    public static final String Entry_RequireField = "entrydemandlogo";
    public static final String Entry_Condition = "entryfruncondition";
    public static final String APPMODE = "appmode";

    public static final String ComputeMode = "computemode";
    public static final String RADIOGROUP = "radiogroup";
    public static final String PRIORITY_MODEL = "prioritymodel";
    public static final String MAttr2PODesc = "mrpsetup";

    public static final String OORBillResolveStrategy = "outofrange";

    public static final String REPLACE_SUPPLY_PRIORITY_MODULE = "replacesppriority";

    public static final String CENTER_WAREHOUSE_SUPPLY_PRIORITY_MODULE = "centerwaresppriority";

    public static final String REPLACE_RATIO_SPLIT = "replaceratiosplit";

    public static final String IS_REPLACE_OPTIMUM = "isreplaceoptimum";

    public static final String IS_FIRST_CALC_INDEPEND = "isfirstcalcindepend";

    public static final String IS_CONSIDER_ADVDAYS = "isconsideradvdays";

    public static final String DISABLE_BENCHMARK = "disablebenchmark";

    /**
     * These keys use underscores inside the value ("issupply_assessment", "rccp_planid"), as do
     * MPSRunLogFields.SupplyAsslog and RccpAnalysislogid. Lookups must match the underscores
     * exactly.
     */
    public static final String IsSupplyAssessment = "issupply_assessment";
    public static final String SupplyAssplan = "supply_assplan";
    public static final String SupplyAssbiz = "supply_assbiz";
    public static final String IsRccpAnalysis = "isrccp_analysis";
    public static final String RccpPlanId = "rccp_planid";
    public static final String RccpReqAssStrategy = "rccp_reqassstrategy";
    public static final String IsRccpAlter = "isrccp_alter";
    public static final String IsRccpReqOffsetDay = "isrccp_reqoffsetday";
    public static final String IsRccpAdjustDate = "isrccp_adjustdate";
    public static final String RccpReqPriority = "rccp_reqpriority";
  }

  /**
   * MPSRunLogFields hides Status with "calculatestatus", so MPSRunLogFields.Status differs from
   * CommonFields.Status. Entry repeats the inherited Entrys value "entryentity", OrgId repeats ORG
   * "org", and PlanOrg repeats CreateOrg "createorg".
   */
  @SdkDeprecated
  public static final class MPSRunLogFields extends MetaConsts.CommonFields
  {
    public static final String Status = "calculatestatus";
    public static final String MPSContextId = "mrpid";
    public static final String NodeId = "machineid";
    /**
     * Number is redeclared with the unchanged value "number". References resolve to this class's
     * field, but the key they yield is the same as CommonFields.Number.
     */
    public static final String Number = "number";
    public static final String Entry = "entryentity";
    public static final String Plan = "plangram";
    public static final String Plan_Number = "programnumber";
    public static final String Plan_Entity = "plangramentity";
    public static final String PlanOrg = "createorg";
    public static final String PlanDate = "plandate";
    public static final String StartDate = "startdate";
    public static final String OrgId = "org";
    public static final String CtrlStrategy = "ctrlstrategy";
    public static final String FinishDate = "enddate";
    public static final String TimeCost = "summin";
    /**
     * RunMode "operatmodekey" and RunModeName "operatmode" are two separate keys. One is the other
     * with the suffix "key" added.
     */
    public static final String RunMode = "operatmodekey";
    public static final String RunModeName = "operatmode";
    public static final String Plantag = "plantag";
    public static final String IsAllowDateInPast = "isallowdateinpast";

    public static final String CalculateData = "calculatepro";

    public static final String isSingleCalc = "is_single_calc";

    public static final String Entry_Status = "entryresult";
    public static final String Entry_Seq = "entrystepseq";
    public static final String Entry_Name = "entrystepname";
    public static final String Entry_DataAmount = "entryprocessdata";
    public static final String Entry_CalcTime = "entryoperatmin";
    /**
     * Entry_Detail is Entry_Detail_Short's value with "_tag" appended. The same suffix pattern
     * appears in MPSEntityMappingFields.Entry_ValueProccessFormula_TAG,
     * MPSResDataSourceFields.FilterContent "filter_tag" and MRPPlanFields.ORGRANG "orgrangid_tag".
     */
    public static final String Entry_Detail_Short = "entrydetailmsg";
    public static final String Entry_Detail = "entrydetailmsg_tag";

    public static final String ENTRY_ASSOCIATE_FORM = "associateform";

    /**
     * Calcscope_Entry is "calcscope_entry", and the CALCSCOPE_ keys after it all start with
     * "scope_". CALCSCOPE_SOURCEBILLID "scope_billid" is distinct from the bare "billid" used in
     * MPSCalcDetailFields and MPSReplaceLogFields.
     */
    public static final String Calcscope_Entry = "calcscope_entry";
    public static final String CALCSCOPE_SELTYPE = "scope_seltype";
    public static final String CALCSCOPE_MATERIAL = "scope_material";
    public static final String CALCSCOPE_BOM = "scope_bom";
    public static final String CALCSCOPE_SOURCEBILLID = "scope_billid";
    public static final String CALCSCOPE_SOURCEBILLENTRYID = "scope_billentryid";
    public static final String CALCSCOPE_BILLENTRYKEY = "scope_billentrykey";
    public static final String CALCSCOPE_BILLTYPE = "scope_billtype";

    public static final String SupplyAsslog = "supply_asslog";
    public static final String RccpAnalysislogid = "rccp_analysislogid";
  }

  /**
   * MPSResModelFields inherits CommonFields unchanged. Its Entry_ values carry no "entry" prefix
   * ("signid", "isnullable", "calcexpr"), unlike the Entry_ keys of PlanOrderFields.
   */
  public static class MPSResModelFields extends MetaConsts.CommonFields
  {
    public static final String BOMModel = "relativeresource";
    public static final String Require2BOMFields = "relativetransfer";
    /**
     * Outputmapping "outputmapping" is also MRPPlanFields.Outputmapping.
     */
    public static final String Outputmapping = "outputmapping";
    public static final String Outputtype = "outputtype";
    public static final String BUSINESSENTITY = "businessentity";

    public static final String Entry_Number = "signid";
    public static final String Entry_Name = "signname";
    public static final String Entry_IsNullable = "isnullable";
    public static final String Entry_BizDataType = "bizdatatype";
    public static final String Entry_TargetField = "targetfield";
    public static final String Entry_CalcExpr = "calcexpr";
    public static final String Entry_IsLLCMetrics = "isllc";
    public static final String Entry_IsRequireMergeMetrics = "isrequiremerge";
    public static final String ModelType = "type";
    public static final String DataResolver = "dataresolver";
    public static final String MatchResolver = "matchresolver";
    public static final String OutToSupply = "outtosupply";
  }

  /**
   * WorkCalendarFields hides Entrys with "dateentry". Enabled repeats the inherited Enable
   * "enable", and CreateOrgId repeats CreateOrg "createorg", so both names yield the same key.
   */
  public static class WorkCalendarFields extends MetaConsts.CommonFields
  {
    public static final String CreateOrgId = "createorg";
    public static final String IsDefault = "isfault";
    public static final String Enabled = "enable";

    public static final String Entrys = "dateentry";

    public static final String YearStart = "expiringyearfrom";
    public static final String YearEnd = "expiringyearto";
    public static final String MonthStart = "expiringmonthfrom";
    public static final String MonthEnd = "expiringmonthto";

    public static final String Entry_Date = "workdate";
    public static final String Entry_DateType = "datetype";
    public static final String Entry_Seq = "seq";

    /**
     * The rest-day keys run from Sunday to Saturday, following "is" + three-letter day + "rest".
     * IsWenRest holds "iswedrest". The half-day keys below insert "half" after "is", as in
     * "ishalfwedrest".
     */
    public static final String IsSunRest = "issunrest";
    public static final String IsMonRest = "ismonrest";
    public static final String IsTueRest = "istuerest";
    public static final String IsWenRest = "iswedrest";
    public static final String IsThuRest = "isthurest";
    public static final String IsFriRest = "isfrirest";
    public static final String IsSatRest = "issatrest";

    public static final String IsHalfSunRest = "ishalfsunrest";
    public static final String IsHalfMonRest = "ishalfmonrest";
    public static final String IsHalfTueRest = "ishalftuerest";
    public static final String IsHalfWenRest = "ishalfwedrest";
    public static final String IsHalfThuRest = "ishalfthurest";
    public static final String IsHalfFriRest = "ishalffrirest";
    public static final String IsHalfSatRest = "ishalfsatrest";
  }

  /**
   * MPSInventoryStrategyFields inherits CommonFields unchanged. Its MaterialSettingsEntry
   * "materialsetup" shares its Java name with MPSSupplyNetworkFields.MaterialSettingsEntry
   * "materialentry", so the qualifying class decides which key a reference gets.
   */
  public static class MPSInventoryStrategyFields extends MetaConsts.CommonFields
  {
    public static final String MaterialSettingsEntry = "materialsetup";

    public static final String Entry_SupplyOrg = "storageorg";
    /**
     * The priority and ratio keys come in pairs with different strings: Entry_Priority "priority"
     * and Entry_MaterialPriority "prioritylevel", Entry_Ratio "stockscale" and Entry_MaterialRatio
     * "stockratio".
     */
    public static final String Entry_Priority = "priority";
    public static final String Entry_Ratio = "stockscale";
    public static final String Entry_MaterialOrg = "materialorg";
    public static final String Entry_Material = "materiel";
    public static final String Entry_Warehouse = "stock";
    public static final String Entry_Location = "stockindexs";
    public static final String Entry_MaterialPriority = "prioritylevel";
    public static final String Entry_MaterialRatio = "stockratio";

    public static final String StockSetUp = "stocksetup";
    public static final String StockTypeEntry = "stockstypeentity";
    public static final String StockStatusEntry = "entryentity2";

    /**
     * The stock-status keys are the stock-type keys with a trailing "1": "stocktype" and
     * "stocktype1", "ismrp" and "ismrp1". Omitting the digit reads the type column instead of the
     * status column.
     */
    public static final String Entry_StockType = "stocktype";
    public static final String Entry_TypeIsMrp = "ismrp";
    public static final String Entry_StockStatus = "stocktype1";
    public static final String Entry_StatusIsMrp = "ismrp1";

    public static final String StockSetUpntry = "stocksetupentry";

    public static final String Entry_StockOrg = "stockorg";
    public static final String Entry_WareHouseNum = "stocknumber";
    /**
     * Entry_LocationNum "stockindex" and Entry_Location "stockindexs" differ only by a trailing s,
     * so they address different columns.
     */
    public static final String Entry_LocationNum = "stockindex";
    public static final String Entry_SupplyPriority = "supplypriority";
    public static final String Entry_WasteWarehouse = "wastewarehouse";
    public static final String BodTime = "bodtime";
  }

  /**
   * MPSSupplyNetworkFields inherits CommonFields unchanged. OrgSettingsEntry "orgentry" shares its
   * Java name with MRPPlanFields.OrgSettingsEntry "orgentryentity", and Entry_Ratio
   * "supplyproportion" differs from MPSInventoryStrategyFields.Entry_Ratio "stockscale".
   */
  public static class MPSSupplyNetworkFields extends MetaConsts.CommonFields
  {
    public static final String MaterialSettingsEntry = "materialentry";

    public static final String OrgSettingsEntry = "orgentry";
    public static final String DefSupplyType = "defsupplytype";

    public static final String Entry_SupplyOrg = "supplyorg";
    public static final String Entry_Ratio = "supplyproportion";
    public static final String Entry_Strategy = "supplyrule";

    /**
     * There are three supply-type keys: DefSupplyType "defsupplytype", Entry_OrgSupplyType
     * "supplyorgtype" and Entry_MaterialSupplyType "supplytype".
     */
    public static final String Entry_OrgSupplyType = "supplyorgtype";

    public static final String Entry_TransDays = "transdays";

    public static final String Entry_Material = "material";
    public static final String Entry_MaterialSupplyType = "supplytype";
  }

  /**
   * MPSEntityMappingFields is the only field class that another class extends besides
   * CommonFields. Any constant added here also becomes visible as MPSResDataQueryFields.X.
   */
  public static class MPSEntityMappingFields extends MetaConsts.CommonFields
  {
    public static final String Entry_DestFieldFlag = "destfieldflag";
    public static final String Entry_SourceFieldFlag = "sourcefieldflag";
    /**
     * Entry_ValueProccessFormula_TAG is Entry_ValueProccessFormula's value with "_tag" appended.
     * The two are separate keys, and each name must be paired with its own string.
     */
    public static final String Entry_ValueProccessFormula = "calculateexc";
    public static final String Entry_ValueProccessFormula_TAG = "calculateexc_tag";
    public static final String Entry_FormulaExpression = "expression";
    public static final String Entry_ConvertType = "converttype";

    public static final String SourceBill = "srcbill";
    public static final String DestBill = "destbill";

    public static final String SortType = "sorttype";

    public static final String Entry_IsSortField = "issortfield";
    public static final String Entry_IsNullMatch = "isnullmatch";
    public static final String Entry_IsIncludeMatch = "isincludematch";
  }

  /**
   * MPSResDataQueryFields declares nothing of its own. MPSResDataQueryFields.X resolves to the
   * same constant as MPSEntityMappingFields.X, or to CommonFields.X for the base names. Declaring
   * a same-named field here would hide the inherited value for this class alone.
   */
  public static class MPSResDataQueryFields extends MetaConsts.MPSEntityMappingFields
  {
  }

  /**
   * MRPResModel and MRPResDataQuery share their Java names with constants in Metas but hold
   * different strings ("cgnumber" and "billfieldtransfer" here). A reference gets the value of
   * whichever class qualifies it.
   */
  public static class MPSResDataSourceFields extends MetaConsts.CommonFields
  {
    public static final String MRPResModel = "cgnumber";
    public static final String MRPResDataQuery = "billfieldtransfer";
    public static final String FilterContent = "filter_tag";
  }
  /**
   * MaterialFields extends nothing, so only these four names are reachable through it, and ID is
   * declared directly with the same "id" as CommonFields.ID.
   */
  public static class MaterialFields
  {
    public static final String ID = "id";
    public static final String RELCONFIGMATERIAL = "relconfigmaterial";
    public static final String ISVARIANT = "isvariant";
    public static final String CONFIGPROPERTIES = "configproperties";
  }
  /**
   * MaterialPlanInfoFields extends nothing and declares ID, Status and Enable itself, with the
   * same strings as CommonFields. MASTERID and MaterialId both hold "masterid", and CreateOrgId
   * and BizOrgUnit both hold "createorg", so each pair yields one key.
   */
  public static class MaterialPlanInfoFields
  {
    public static final String ID = "id";

    public static final String MASTERID = "masterid";
    public static final String CreateOrgId = "createorg";
    public static final String Status = "status";
    public static final String Enable = "enable";

    /**
     * "ctrlstrategy" is shared with MaterialProductInfoFields.CtrlStrategy and
     * MPSRunLogFields.CtrlStrategy.
     */
    public static final String Ctrlstrategy = "ctrlstrategy";
    public static final String MaterialId = "masterid";
    public static final String BizOrgUnit = "createorg";

    public static final String MaterialAttr = "materialattr";
    public static final String LeadType = "leadtimetype";
    public static final String FixedLeadDays = "fixedleadtime";
    public static final String DynamicLeadDays = "changeleadtime";
    public static final String InpectLeadDays = "inspectionleadtime";
    public static final String PreProcessDays = "preprocessingtime";
    public static final String PostProcessDays = "postprocessingtime";
    public static final String DynamicBatch = "changebatch";

    public static final String PlanMode = "planmode";

    public static final String Yield = "yield";
    public static final String WastAgeRate = "wastagerate";
    public static final String WastAgeRateFormula = "wastagerateformula";
    public static final String DemandMergeRule = "demandmergerule";

    public static final String PlanTag = "plantags";
    public static final String Operator = "operator";

    public static final String Supplynetwork = "supplynetwork";
    public static final String AdjustmentStrategy = "adjustmentstrtegy";
    public static final String AdvanceAdjustPeriod = "allowleadtime";
    public static final String delayAdjustPeriod = "allowdelayperiod";
    public static final String TolerOfForward = "leadadvance";
    public static final String TolerOfDelay = "delaytolerance";

    /**
     * DYNAMICCYCLE "dynamiccycle" is also MPDMMergeRuleFields.DynamicCycle.
     */
    public static final String LOTPOLICY = "lotpolicy";
    public static final String BATCHQTY = "batchqty";
    public static final String BATCHINCREMENT = "batchincrement";
    public static final String MINLOTSIZE = "minlotsize";
    public static final String MAXLOTSIZE = "maxlotsize";
    public static final String SEPARATORSYMBOL = "separatorsymbol";
    public static final String INTERVALPERIOD = "intervalperiod";
    public static final String PARTITIONBASE = "partitionbase";
    public static final String DYNAMICCYCLE = "dynamiccycle";
    public static final String FIXEDPERIOD = "fixedperiod";
    public static final String SPECIFIEDPERIOD = "specifiedperiod";

    public static final String ISENTRYMANUSTRATEGY = "isentrymanustrategy";

  }

  /**
   * MPSParticleCalcMaterialRecord inherits CommonFields. Its Creator and CreateTime match
   * PlanOrderFields.Creator and CreateDateTime ("creator" and "createtime").
   */
  public static class MPSParticleCalcMaterialRecord extends MetaConsts.CommonFields{
    public static final String Mps_Program = "mps_program";
    public static final String MaterialAttr = "materialattr";
    public static final String PlanMode = "planmode";
    public static final String Supplynetwork = "supplynetwork";

    public static final String MaterialPlan = "materialplan";
    public static final String RequireOrg = "requireorg";
    public static final String Material = "material";

    public static final String Parents = "parents";
    public static final String Children = "children";
    /**
     * Llc "llc" equals MPSCalcDetailFields.Entry_LowLevelCode, while
     * MPSCalcDetailFields.Entry_CalcLlc is the separate key "calc_llc".
     */
    public static final String Llc = "llc";

    public static final String Creator = "creator";
    public static final String CreateTime = "createtime";

  }

  /**
   * MaterialProductInfoFields extends nothing. Its SupplyOrgUnitId "supplyorgunitid" and
   * IsStockAllot "isstockallot" lack the "entry" prefix that PlanOrderFields.Entry_Supplyorgunitid
   * and Entry_Isstockallot carry.
   */
  public static class MaterialProductInfoFields
  {
    public static final String ID = "id";
    public static final String MaterialId = "masterid";
    public static final String CtrlStrategy = "ctrlstrategy";
    public static final String CreateOrg = "createorg";

    public static final String SupplyOrgUnitId = "supplyorgunitid";
    public static final String Warehouse = "warehouse";
    public static final String Location = "location";
    public static final String InWarOrg = "inwarorg";
    public static final String InWarehouse = "inwarehouse";
    public static final String InWareLocation = "inwarelocation";
    public static final String InvInfoSrc = "invinfosrc";
    public static final String IsStockAllot = "isstockallot";
  }

  /**
   * MPSCalcDetailFields inherits CommonFields without hiding any of its names. MPSRunLog
   * "caculatelog" and MPSPlan "mrpplan" are property keys; Metas.MPSRunlog and Metas.MPSPlan are
   * different identifiers holding entity keys.
   */
  public static class MPSCalcDetailFields extends MetaConsts.CommonFields
  {
    public static final String MPSRunLog = "caculatelog";
    public static final String MPSPlan = "mrpplan";
    public static final String Plan_Type = "plantype";
    public static final String Plan_Value = "planvalue";
    public static final String HisRunLogNumber = "hisrunlognumber";

    public static final String Entry_Material = "material";
    public static final String Entry_MaterialAttr = "materialattr";
    public static final String Entry_PlanMode = "planmode";

    /**
     * The demand-side row keys are mostly bare ("billid", "billentryid", "billno"), and the supply
     * side adds "supply": "supplybillid", "supplybillentryid", "supplybillno". Demand and supply
     * values are therefore read through separate keys.
     */
    public static final String Entry_RequireQty = "demandqty";
    public static final String Entry_RequireType = "demandbilltype";
    public static final String Entry_RequireBillId = "billid";
    public static final String Entry_RequireEntryId = "billentryid";
    public static final String Entry_RequireBillNumber = "billno";
    public static final String Entry_RequireEntrySeq = "billentryseq";
    public static final String Entry_RequireBillDate = "demanddate";
    /**
     * The demand exception keys are "exception" and "exceptionnumber". Their supply counterparts,
     * Entry_SupplyBillExceptionMsg and Entry_SupplyBillExceptionNumber, are shortened to "sexpmsg"
     * and "sexpnumber".
     */
    public static final String Entry_RequireBillEXCEPTION = "exception";

    public static final String Entry_ExceptionNumber = "exceptionnumber";

    public static final String Entry_SupplyQty = "supplyqty";
    public static final String Entry_OriginSupplyQty = "originsupplyqty";
    public static final String Entry_SupplyType = "supplybilltype";
    public static final String Entry_SupplyBillId = "supplybillid";
    public static final String Entry_SupplyEntryId = "supplybillentryid";
    public static final String Entry_AdjustType = "adjustsuggest";
    public static final String Entry_AdjustQty = "adjustqty";
    public static final String Entry_AdjustDate = "adjustdate";

    public static final String Entry_SupplyBillNumber = "supplybillno";
    public static final String Entry_SupplyBillSeq = "supplybillentryseq";
    public static final String Entry_SupplyBillDate = "supplydate";
    public static final String Entry_SupplyBillExceptionMsg = "sexpmsg";
    public static final String Entry_SupplyBillExceptionNumber = "sexpnumber";
    public static final String Entry_SrcRequireQty = "srcdemandqty";

    public static final String Entry_IsMerge = "ismerge";
    public static final String Entry_MergeBillNum = "mergebillno";
    public static final String Entry_MergeBillSeq = "mergebillentryseq";
    public static final String Entry_MergeBillId = "mergebillid";
    public static final String Entry_MergeEntryId = "mergebillentryid";

    public static final String Entry_EventId = "eventid";
    public static final String Entry_ResolverIp = "resolverip";
    public static final String Entry_OrderDate = "orderdate";
    public static final String Entry_LeadTime = "leadtime";
    public static final String ENTRY_QTYTYPE = "entryqtytype";
    public static final String ENTRY_QTYNUMERATOR = "entryqtynumerator";
    public static final String ENTRY_QTYDENOMINATOR = "entryqtydenominator";
    public static final String ENTRY_WASTAGERATEFORMULA = "wastagerateformula";

    public static final String Entry_RequireOperator = "requireoperator";
    public static final String Entry_SupplyOperator = "supplyoperator";
    public static final String Entry_ISHANDLE = "ishandle";
    public static final String Entry_DemandBillF7 = "demandbillf7";
    public static final String Entry_SupplyBillF7 = "supplybillf7";
    public static final String Entry_BOMVersion = "bomversion";
    public static final String Entry_SupplyOrg = "supplyorg";

    public static final String Entry_RequireOrg = "requireorg";
    public static final String Entry_RequirePriority = "reqpriority";
    public static final String Entry_SupplyPriority = "suppriority";
    public static final String Entry_CreateDate = "createtime";
    public static final String Entry_SupplyMaterial = "supmaterial";
    public static final String Entry_ReqSourceBillNo = "reqsourcebillno";

    public static final String Entry_SupplyDetail = "supplydetail";
    public static final String Entry_SupplyWarehouse = "warehouse";
    public static final String Entry_SupplyLocation = "location";
    public static final String Entry_SupplyStoragePriority = "invpriority";
    public static final String Entry_LowLevelCode = "llc";

    public static final String Entry_CalcLlc = "calc_llc";

    public static final String Entry_BomQty = "bomqty";
    public static final String Entry_BOMId = "parentbomid";
    public static final String Entry_ParentBOMID = "bomid";

    public static final String Entry_YieldRatio = "yieldratio";
    public static final String Entry_ScrapRatio = "scrapratio";
    public static final String Entry_DynamicScrapRatio = "dynamicscrapratio";
    public static final String Entry_FixScrap = "fixscrap";
    public static final String Entry_DynamicScrapFormula = "dynamicscrapformula";

    /**
     * There are three plan-tag keys: "plantag" for demand, "supplantag" for supply and
     * "cache_supplantag" as a third, distinct key.
     */
    public static final String Entry_PlanTag = "plantag";
    public static final String Entry_SupPlanTag = "supplantag";
    public static final String ENTRY_CACHE_SUPLANTAG = "cache_supplantag";

    public static final String Entry_OriginDemandDate = "origindemanddate";
    public static final String Entry_DemandSourceType = "demandsourcetype";

    public static final String Entry_ConfiguredCode = "configuredcode";
    public static final String Entry_TrackNumber = "tracknumber";
    public static final String Entry_SupTrackNumber = "suptracknumber";

    public static final String Entry_DemandProject = "demandproject";
    public static final String Entry_SupplyProject = "supplyproject";

    public static final String Entry_DemandStorage = "demandstorage";
    public static final String Entry_SupplyStorage = "supplystorage";

    public static final String Entry_DemandAuxpty = "demandauxpty";
    public static final String Entry_SupplyAuxpty = "supplyauxpty";

    public static final String ENTRY_COPSUPPLY = "copsupply";

    /**
     * The flex-metric keys come in id/value pairs for each side: "reqflexmetricid" with
     * "reqflexmetricval", and "supflexmetricid" with "supflexmetricval".
     */
    public static final String ENTRY_REQFLEXMETRICID = "reqflexmetricid";
    public static final String ENTRY_REQFLEXMETRICVAL = "reqflexmetricval";
    public static final String ENTRY_SUPFLEXMETRICID = "supflexmetricid";
    public static final String ENTRY_SUPFLEXMETRICVAL = "supflexmetricval";

    public static final String ENTRY_TOPMATERIAL = "topmaterial";

    public static final String ENTRY_DemandSupplier = "demandsupplier";
    public static final String ENTRY_SupplySupplier = "supplysupplier";

    public static final String ENTRY_DemandPlanscope = "demandplanscope";
    public static final String ENTRY_SupplyPlanscope = "supplyplanscope";
    public static final String ENTRY_DemandWarehouse = "demandwarehouse";
    public static final String ENTRY_Supplynetwork = "copytype";

    public static final String ENTRY_TopRequireDate = "top_require_date";

    public static final String ENTRY_ParentMaterial = "parentmaterial";

    /**
     * Apart from Replaceplan, the replacement keys from IsReplaceplanmm to Group_Repclass hold the
     * same strings as the matching MPSReplaceLogFields constants ("isreplaceplanmm",
     * "reppriority", "replacestra" and so on). BenchmarkGroup and ReplacePackageNo below also
     * match that class.
     */
    public static final String ENTRY_Replaceplan = "replaceplan";
    public static final String ENTRY_IsReplaceplanmm = "isreplaceplanmm";
    public static final String ENTRY_RepPriority = "reppriority";
    public static final String ENTRY_ReplaceStra = "replacestra";
    public static final String ENTRY_ReplaceMethod = "replacemethod";
    public static final String ENTRY_ReplaceRatio = "replaceratio";
    public static final String ENTRY_IsRatioSplit = "isratiosplit";
    public static final String ENTRY_IsByQty = "isbyqty";
    public static final String ENTRY_Cps_Replacetype = "cpsreplacetype";
    public static final String ENTRY_Group_Repclass = "grouprepclass";

    public static final String ENTRY_CalcSeq = "calc_seq";

    public static final String ENTRY_ReqCalc_seq = "reqcalc_seq";

    public static final String ENTRY_BenchType = "benchtype";
    public static final String ENTRY_IsBenchOldMaterial = "isbencholdmaterial";
    public static final String ENTRY_IsJump = "isjump";
    public static final String ENTRY_IndependRequire = "independrequire";
    public static final String ENTRY_AdjustSourceBillno = "adjustsourcebillno";
    public static final String ENTRY_SupplyAdjustSourceBillno = "supplyadjustsourcebillno";
    public static final String ENTRY_InnerRequireorg = "innerrequireorg";
    public static final String ENTRY_InnerSupplyorg = "innersupplyorg";
    public static final String ENTRY_RequireSourceEntity = "requiresourceentity";
    public static final String ENTRY_SupplySourceEntity = "supplysourceentity";
    public static final String ENTRY_IsToIndependrequire = "istoindependrequire";

    public static final String ENTRY_LockSupply = "locksupply";

    public static final String ENTRY_PtoDependSourceno = "ptodependsourceno";
    /**
     * "dependsourceno" is also held by PlanOrderFields.DependSourceNo and
     * MPSReplaceLogFields.DependSourceNo, and ENTRY_PtoDependSourceno adds a "pto" prefix to make
     * a separate key.
     */
    public static final String ENTRY_DependSourceno = "dependsourceno";

    public static final String ENTRY_DemandGroup = "demandgroup";
    public static final String ENTRY_BenchmarkGroup = "benchmarkgroup";

    public static final String ENTRY_ReplacePackageNo = "replace_packageno";
    public static final String ENTRY_ManuStrategy = "manustrategy";

    public static final String ENTRY_RequireType = "requiretype";

    /**
     * The on-work and receive quantities are kept per side with a "4req" or "4sup" suffix, giving
     * four distinct keys.
     */
    public static final String ENTRY_OnWorkQty4Req = "onworkqty4req";
    public static final String ENTRY_ReceiveQty4Req = "receiveqty4req";
    public static final String ENTRY_OnWorkQty4Sup = "onworkqty4sup";
    public static final String ENTRY_ReceiveQty4Sup = "receiveqty4sup";

    public static final String ENTRY_WORKCENTER = "workcenter";

    public static final String ENTRY_EditReason = "editreason";

    public static final String ENTRY_Resourcetype = "resourcetype";

    public static final String ENTRY_CopType = "coptype";

    public static final String ENTRY_DEMANDWBS = "demandwbs";
    public static final String ENTRY_SUPPLYWBS = "supplywbs";

    public static final String ENTRY_InnerSupplyId = "innersupplyid";

    /**
     * "iskeypart" is the same string as PlanOrderFields.Entry_IsKeypart.
     */
    public static final String ENTRY_ISKEYPART = "iskeypart";
    public static final String ENTRY_ISINCREMENT = "isincrement";

    public static final String ENTRY_SPECIALMATADJUSTTYPE = "specialmatadjusttype";

    public static final String ENTRY_DEMANDCATEGORY = "demandcategory";
    public static final String ENTRY_PRODUCTLINE = "productline";
    public static final String ENTRY_PRODUCTFAMILY = "productfamily";
    public static final String ENTRY_PRODUCTSERIES = "productseries";
    public static final String ENTRY_PRODUCTMODEL = "productmodel";
  }

  /**
   * AlgoRegisterKey "mrp_algoregister" sits in a field class, and Metas holds no constant with
   * that value.
   */
  public static class MPSAlgoRegisterFields extends MetaConsts.CommonFields
  {
    public static final String AlgoImplCalss = "algoimpletcalss";
    public static final String AlgoRegisterKey = "mrp_algoregister";
  }

  /**
   * DateOffsetDay "date_offsetday" and IsRequireSource "is_require_source" use underscores, unlike
   * the other keys in this class.
   */
  public static class MPDMMergeRuleFields extends MetaConsts.CommonFields
  {
    public static final String MergeTime = "mergetime";
    public static final String MergeDimen = "mergedimen";

    public static final String CycleType = "cycletype";
    public static final String DynamicCycle = "dynamiccycle";

    public static final String FixedCycle = "fixedcycle";

    public static final String ChooseCycle = "choosecycle";
    public static final String SplitBatch = "splitbatch";
    public static final String MergeType = "mergetype";
    public static final String DateOffsetDay = "date_offsetday";
    public static final String IsRequireSource = "is_require_source";
  }

  public static class MPDMMergeDimensionFields extends MetaConsts.CommonFields
  {
    public static final String GroupMergeAttr = "groupmergeattr";
    public static final String AttriDentif = "attridentif";
  }

  public static class MPDMMergeCycleFields extends MetaConsts.CommonFields
  {
    public static final String EntryStartDate = "entrystartdate";
    public static final String EntryEndDate = "entryenddate";

    public static final String EntryMergeDate = "entrymergedate";
  }

  /**
   * StorageOrg repeats the inherited ORG "org". Org_Name, Warehouse_Name and Lot_Name all hold
   * "name", the same as the inherited Name, so at run time the four values cannot be told apart.
   */
  public static class IMInvAccFields extends MetaConsts.CommonFields
  {
    public static final String InvType = "invtype";
    public static final String InvStatus = "invstatus";

    public static final String Warehouse = "warehouse";
    public static final String Location = "location";
    public static final String StorageOrg = "org";

    public static final String Org_Name = "name";
    public static final String Warehouse_Name = "name";
    public static final String Lot_Name = "name";
  }
  public static class RequireTypeFields extends MetaConsts.CommonFields
  {
    public static final String CurrentStock = "currentstock";
    public static final String InWay = "inway";
  }
  /**
   * CollaboratePlanBillFields extends nothing and declares ID and Number itself, with Number as
   * "billno" like PlanOrderFields.Number. Its SupplyOrgunitid "supplyorgunitid" equals
   * MaterialProductInfoFields.SupplyOrgUnitId.
   */
  @SdkDeprecated
  public static class CollaboratePlanBillFields
  {
    public static final String ID = "id";
    public static final String Number = "billno";
    public static final String BillStatus = "billstatus";
    public static final String Org = "org";
    public static final String SupplyOrg = "supplyorg";
    public static final String Material = "materiel";
    public static final String BaseUnit = "baseunit";
    public static final String DemandQty = "demandqty";
    public static final String DemandDate = "demanddate";
    public static final String DataSource = "datasource";
    public static final String PlanProgram = "planprogram";
    public static final String RunLogNum = "planoperatenum";
    public static final String Creator = "creator";
    public static final String CreateTime = "createtime";
    public static final String Modifier = "modifier";
    public static final String ModifyTime = "modifytime";
    public static final String PlanTag = "plantags";
    public static final String Materialplanid = "materialplanid";
    public static final String Configuredcode = "configuredcode";
    public static final String Tracknumber = "tracknumber";
    public static final String Project = "project";
    public static final String Billtype = "billtype";
    public static final String Auxproperty = "auxproperty";
    public static final String Planscope = "planscope";
    public static final String InWarorg = "inwarorg";
    public static final String InWarehouse = "inwarehouse";
    public static final String InWarelocation = "inwarelocation";
    public static final String Supply_strategy = "supplyrule";
    public static final String SupplyOrgunitid = "supplyorgunitid";
    public static final String SupplyWarehouse = "supplywarehouse";
    public static final String SupplyLocation = "supplylocation";

    public static final String DemandBillentity = "demandbillentity";
    public static final String DemandBill = "demandbill";
    public static final String DemandBillid = "demandbillid";
    public static final String DemandSeq = "demandseq";
    public static final String DemandBillEntryid = "demandbillentryid";

    /**
     * TransferQty "transferqty" and ResidualtransferQty "residualtransferqty" are separate keys,
     * one being the other with "residual" in front.
     */
    public static final String TransferQty = "transferqty";
    public static final String ResidualtransferQty = "residualtransferqty";
  }
  /**
   * MPSReplaceLogFields extends nothing, so ID, Name and Number are not reachable through it. Its
   * BillId and BillEntryId use the same bare "billid" and "billentryid" as the demand side of
   * MPSCalcDetailFields.
   */
  public static class MPSReplaceLogFields
  {
    public static final String RunLogNo = "runlogno";
    public static final String RunLog = "runlog";
    public static final String Material = "material";
    public static final String RepMaterial = "repmaterial";
    public static final String BomNumber = "bomnumber";
    public static final String RequireQty = "requireqty";
    public static final String RepQty = "repqty";
    public static final String SumRQty = "sumrqty";
    public static final String ReqUnit = "requnit";
    public static final String Unit = "unit";
    public static final String SourceNo = "sourceno";
    public static final String BillId = "billid";
    public static final String BillEntryId = "billentryid";
    public static final String Replace = "replace";
    public static final String ReplaceStra = "replacestra";
    public static final String ReplaceMethod = "replacemethod";
    public static final String RepAuxPty = "repauxpty";
    public static final String AuxPty = "auxpty";
    public static final String RequireOrg = "requireorg";
    public static final String RepPriority = "reppriority";
    public static final String IsReplacePlanMM = "isreplaceplanmm";
    public static final String ReplaceRatio = "replaceratio";
    public static final String IsRatioSplit = "isratiosplit";
    public static final String GroupRepClass = "grouprepclass";
    public static final String CpsReplaceType = "cpsreplacetype";
    public static final String BenchMarkGroup = "benchmarkgroup";
    public static final String ReplacePackageNo = "replace_packageno";
    public static final String DependSourceNo = "dependsourceno";
    public static final String BenchMaterial = "benchmaterial";
    /**
     * IsByQty "isbyqty" and ByQty "byqty" differ only by the "is" prefix. AllocatedQty and
     * UnAllocatedQty differ only by "un".
     */
    public static final String IsByQty = "isbyqty";
    public static final String ByQty = "byqty";
    public static final String AllocatedQty = "allocatedqty";
    public static final String UnAllocatedQty = "unallocatedqty";
    public static final String QtyNumerator = "qtynumerator";
    public static final String QtyDenominator = "qtydenominator";
  }
}
