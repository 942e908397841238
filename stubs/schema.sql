-- Tables that only raw SQL touches (not the tables of entities, which come from metadata/*.json).

-- Control-organisation use range of basedata records (BaseDataServiceHelper.presetCtrlOrgUseRangData).
create table if not exists t_bd_ctrlorguserange (fentity varchar(100), fdataid bigint, fuseorgid bigint, fistree char(1));

-- Entity designs (MPSUtil.isPlanOrderExtendEntity follows fparentid up to the plan order entity "266JL+3OF5U=").
create table if not exists t_meta_entitydesign (fid varchar(64) not null primary key, fnumber varchar(100), fparentid varchar(64));
merge into t_meta_entitydesign (fid, fnumber, fparentid) key (fid) values ('266JL+3OF5U=', 'mrp_planorder', null);
-- Flex auxiliary property values by id (FlexFieldDataTable).
create table if not exists t_bd_flexauxpropdata (fid bigint not null primary key, fvalue varchar(4000));
