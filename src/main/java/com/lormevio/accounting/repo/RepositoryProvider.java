/*
 * Serves as a process-wide registry that builds each data-access implementation on its first
 * request and hands back the same object afterwards. Every getter follows one pattern: an unlocked
 * null check, a lock on the singleton, a second check, then construction. Most implementations are
 * given the shared base repository from getBaseRepository, so that object is built first and
 * passed to each dependent one. The charge, user and credit-extra services further chain through
 * each other's getters. No field is ever reset, so each one keeps its first instance for as long
 * as the class stays loaded.
 */
package com.lormevio.accounting.repo;

import com.lormevio.accounting.credit.AccountRemindDaoImpl;
import com.lormevio.accounting.credit.AutoConfigDaoImpl;
import com.lormevio.accounting.credit.BaseRepositoryImpl;
import com.lormevio.accounting.credit.BillRepository;
import com.lormevio.accounting.credit.BooksTypeRepository;
import com.lormevio.accounting.credit.BudgetRepositoryImpl;
import com.lormevio.accounting.credit.CacheRepositoryImpl;
import com.lormevio.accounting.credit.ChargeImageRepositoryImpl;
import com.lormevio.accounting.credit.CreditExtraServiceImpl;
import com.lormevio.accounting.credit.CreditRepaymentRepository;
import com.lormevio.accounting.credit.FundAccountDataSource;
import com.lormevio.accounting.credit.LoanOwedRepository;
import com.lormevio.accounting.credit.MemberChargeDataSource;
import com.lormevio.accounting.credit.MemberRepositoryImpl;
import com.lormevio.accounting.credit.RemindRepositoryImpl;
import com.lormevio.accounting.credit.SearchHistoryRepositoryImpl;
import com.lormevio.accounting.credit.ShareBooksFriendsMarkStore;
import com.lormevio.accounting.credit.ShareBooksMemberStore;
import com.lormevio.accounting.credit.ShareBooksRepository;
import com.lormevio.accounting.credit.TransferCycleRepository;
import com.lormevio.accounting.repo.impl.UserChargeServiceImpl;
import com.lormevio.accounting.credit.UserExtraRepository;
import com.lormevio.accounting.repo.impl.UserServiceImpl;

/**
 * Lazily creates and caches the data-access implementations (double-checked locking).
 */
public class RepositoryProvider {

    /**
     * Created eagerly during class initialization, which the JVM runs once and thread-safely, so
     * getInstance needs no lock. The same object is also the monitor that every getter locks on.
     */
    private static final RepositoryProvider INSTANCE = new RepositoryProvider();

    /**
     * All fields are volatile because the getters read them outside the lock. Without it, a thread
     * passing the first null check could see a reference whose object's fields are not yet
     * visible. This field is typed UserCountService but holds a BaseRepositoryImpl.
     */
    private volatile UserCountService           baseRepository;
    private volatile FundAccountDao             fundAccountDao;
    private volatile ReportService              reportService;
    private volatile UserBillService            userBillService;
    private volatile UserChargeService          userChargeService;
    private volatile UserService                userService;
    private volatile ChargeImageDao             chargeImageDao;
    private volatile AutoConfigDao              autoConfigDao;
    private volatile BudgetDao                  budgetDao;
    private volatile AccountRemindDao           accountRemindDao;
    private volatile BooksTypeDao               booksTypeDao;
    private volatile MemberDao                  memberDao;
    private volatile MemberChargeDao            memberChargeDao;
    private volatile RemindDao                  remindDao;
    private volatile CreditExtraDao             creditExtraDao;
    private volatile LoanOwedDao                loanOwedDao;
    private volatile UserExtraService           userExtraService;
    private volatile SearchHistoryDao           searchHistoryDao;
    private volatile CreditRepaymentDao         creditRepaymentDao;
    private volatile TransferCycleService       transferCycleService;
    private volatile ShareBooksDao              shareBooksDao;
    private volatile ShareBooksMemberDao        shareBooksMemberDao;
    private volatile ShareBooksFriendsMarkDao   shareBooksFriendsMarkDao;

    /**
     * Private so that INSTANCE stays the only object, which matters because the getters lock on
     * INSTANCE.
     */
    private RepositoryProvider() {
    }

    public static RepositoryProvider getInstance() {
        return INSTANCE;
    }

    public UserCountService getBaseRepository() {
        // Unlocked check, so once the object is built, callers return without taking the monitor.
        if (baseRepository == null) {
            // One monitor guards every field, so a thread building one implementation delays the
            // first construction of any other.
            synchronized (INSTANCE) {
                // Rechecked under the lock because another thread may have built the object while
                // this one waited. Skipping it would build a second instance and overwrite the
                // first, leaving earlier callers holding a different object.
                if (baseRepository == null) {
                    // This single object is what getBaseRepository returns to every later getter,
                    // so all dependent implementations share it.
                    baseRepository = new BaseRepositoryImpl();
                }
            }
        }
        // Reads the volatile field again rather than a local copy, which works because nothing
        // here ever sets it back to null.
        return baseRepository;
    }

    public FundAccountDao getFundAccountDao() {
        if (fundAccountDao == null) {
            synchronized (INSTANCE) {
                if (fundAccountDao == null) {
                    // Calling getBaseRepository here enters the INSTANCE monitor a second time.
                    // Java monitors are reentrant, so the nested lock does not block.
                    fundAccountDao = new FundAccountDataSource(getBaseRepository());
                }
            }
        }
        return fundAccountDao;
    }

    public ReportService getReportService() {
        if (reportService == null) {
            synchronized (INSTANCE) {
                if (reportService == null) {
                    // Built with no arguments, so it does not share the base repository.
                    reportService = new CacheRepositoryImpl();
                }
            }
        }
        return reportService;
    }

    public UserBillService getUserBillService() {
        if (userBillService == null) {
            synchronized (INSTANCE) {
                if (userBillService == null) {
                    // Gets the same base object as the fund account source.
                    userBillService = new BillRepository(getBaseRepository());
                }
            }
        }
        return userBillService;
    }

    public UserChargeService getUserChargeService() {
        if (userChargeService == null) {
            synchronized (INSTANCE) {
                if (userChargeService == null) {
                    // Needs both the base repository and the UserService from getUserService.
                    // The nested getters run while INSTANCE is already held, so the whole chain is
                    // built under one lock.
                    userChargeService = new UserChargeServiceImpl(getBaseRepository(), getUserService());
                }
            }
        }
        return userChargeService;
    }

    public UserService getUserService() {
        if (userService == null) {
            synchronized (INSTANCE) {
                if (userService == null) {
                    // getUserChargeService calls this getter while holding the lock, so the user
                    // service may first be built as a side effect of asking for the charge
                    // service.
                    userService = new UserServiceImpl(getBaseRepository());
                }
            }
        }
        return userService;
    }

    public ChargeImageDao getChargeImageDao() {
        if (chargeImageDao == null) {
            synchronized (INSTANCE) {
                if (chargeImageDao == null) {
                    chargeImageDao = new ChargeImageRepositoryImpl();
                }
            }
        }
        return chargeImageDao;
    }

    public AutoConfigDao getAutoConfigDao() {
        if (autoConfigDao == null) {
            synchronized (INSTANCE) {
                if (autoConfigDao == null) {
                    // AutoConfigDaoImpl receives the same shared base repository instance.
                    autoConfigDao = new AutoConfigDaoImpl(getBaseRepository());
                }
            }
        }
        return autoConfigDao;
    }

    public BudgetDao getBudgetDao() {
        if (budgetDao == null) {
            synchronized (INSTANCE) {
                if (budgetDao == null) {
                    budgetDao = new BudgetRepositoryImpl(getBaseRepository());
                }
            }
        }
        return budgetDao;
    }

    /**
     * Serves the deprecated AccountRemindDao. Its implementation is built with no base repository.
     */
    @Deprecated
    public AccountRemindDao getAccountRemindDao() {
        if (accountRemindDao == null) {
            synchronized (INSTANCE) {
                if (accountRemindDao == null) {
                    accountRemindDao = new AccountRemindDaoImpl();
                }
            }
        }
        return accountRemindDao;
    }

    public BooksTypeDao getBooksTypeDao() {
        if (booksTypeDao == null) {
            synchronized (INSTANCE) {
                if (booksTypeDao == null) {
                    booksTypeDao = new BooksTypeRepository(getBaseRepository());
                }
            }
        }
        return booksTypeDao;
    }

    public MemberDao getMemberDao() {
        if (memberDao == null) {
            synchronized (INSTANCE) {
                if (memberDao == null) {
                    memberDao = new MemberRepositoryImpl(getBaseRepository());
                }
            }
        }
        return memberDao;
    }

    public MemberChargeDao getMemberChargeDao() {
        if (memberChargeDao == null) {
            synchronized (INSTANCE) {
                if (memberChargeDao == null) {
                    // Passed the base repository, like the member DAO built just above.
                    memberChargeDao = new MemberChargeDataSource(getBaseRepository());
                }
            }
        }
        return memberChargeDao;
    }

    public RemindDao getRemindDao() {
        if (remindDao == null) {
            synchronized (INSTANCE) {
                if (remindDao == null) {
                    remindDao = new RemindRepositoryImpl(getBaseRepository());
                }
            }
        }
        return remindDao;
    }

    public CreditExtraDao getCreditExtraDao() {
        if (creditExtraDao == null) {
            synchronized (INSTANCE) {
                if (creditExtraDao == null) {
                    // On a cold provider this first call builds four objects in order: base, user
                    // service, user charge service, then this one. The user charge service pulls in
                    // the user service, which pulls in the base.
                    creditExtraDao = new CreditExtraServiceImpl(getBaseRepository(), getUserChargeService());
                }
            }
        }
        return creditExtraDao;
    }

    public LoanOwedDao getLoanOwedDao() {
        if (loanOwedDao == null) {
            synchronized (INSTANCE) {
                if (loanOwedDao == null) {
                    // LoanOwedRepository takes only the base repository, unlike the credit extra
                    // service above, which also needs the user charge service.
                    loanOwedDao = new LoanOwedRepository(getBaseRepository());
                }
            }
        }
        return loanOwedDao;
    }

    public UserExtraService getUserExtraService() {
        if (userExtraService == null) {
            synchronized (INSTANCE) {
                if (userExtraService == null) {
                    // UserExtraRepository and the search history repository below are built
                    // without the base repository.
                    userExtraService = new UserExtraRepository();
                }
            }
        }
        return userExtraService;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        if (searchHistoryDao == null) {
            synchronized (INSTANCE) {
                if (searchHistoryDao == null) {
                    searchHistoryDao = new SearchHistoryRepositoryImpl();
                }
            }
        }
        return searchHistoryDao;
    }

    public CreditRepaymentDao getCreditRepaymentDao() {
        if (creditRepaymentDao == null) {
            synchronized (INSTANCE) {
                if (creditRepaymentDao == null) {
                    // The empty braces make an anonymous subclass that adds no members, so the
                    // cached object's runtime class is an anonymous class, not
                    // CreditRepaymentRepository itself. The four getters after this one use the
                    // same form.
                    creditRepaymentDao = new CreditRepaymentRepository(getBaseRepository()) {
                    };
                }
            }
        }
        return creditRepaymentDao;
    }

    public TransferCycleService getTransferCycleService() {
        if (transferCycleService == null) {
            synchronized (INSTANCE) {
                if (transferCycleService == null) {
                    transferCycleService = new TransferCycleRepository(getBaseRepository()) {
                    };
                }
            }
        }
        return transferCycleService;
    }

    public ShareBooksDao getShareBooksDao() {
        if (shareBooksDao == null) {
            synchronized (INSTANCE) {
                if (shareBooksDao == null) {
                    shareBooksDao = new ShareBooksRepository(getBaseRepository()) {
                    };
                }
            }
        }
        return shareBooksDao;
    }

    public ShareBooksMemberDao getShareBooksMemberDao() {
        if (shareBooksMemberDao == null) {
            synchronized (INSTANCE) {
                if (shareBooksMemberDao == null) {
                    shareBooksMemberDao = new ShareBooksMemberStore(getBaseRepository()) {
                    };
                }
            }
        }
        return shareBooksMemberDao;
    }

    public ShareBooksFriendsMarkDao getShareBooksFriendsMarkDao() {
        if (shareBooksFriendsMarkDao == null) {
            synchronized (INSTANCE) {
                if (shareBooksFriendsMarkDao == null) {
                    // As with the other getters, once this returns a non-null object, every later
                    // call returns that same object.
                    shareBooksFriendsMarkDao = new ShareBooksFriendsMarkStore(getBaseRepository()) {
                    };
                }
            }
        }
        return shareBooksFriendsMarkDao;
    }
}
